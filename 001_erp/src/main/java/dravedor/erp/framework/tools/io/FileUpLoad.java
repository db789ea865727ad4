package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.resource.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件上传Servlet：multipart请求的file部分为上传的文件；带有path参数时保存为资源管理器中该路径的资源项（应答/resource/&lt;path&gt;），
 * 否则保存为临时目录中的临时文件（应答/tmp/&lt;文件名&gt;）
 */
@MultipartConfig
public class FileUpLoad extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public FileUpLoad() {
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding(StandardCharsets.UTF_8.name());
		Part part = req.getPart("file");
		if (part == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "缺少上传的文件");
			return;
		}
		String path = req.getParameter("path");
		String location;
		try (InputStream inputStream = part.getInputStream()) {
			if (StringUtils.isNotBlank(path)) {
				ObjectContainer.getInstance(ResourceManager.class).putItem(path, inputStream);
				location = "/resource/" + StringUtils.removeStart(path.replace("\\", "/"), "/");
			} else {
				String fileName = UUID.randomUUID() + "_" + new File(part.getSubmittedFileName()).getName();
				Files.copy(inputStream, new File(ObjectContainer.getInstance(DravedorEnvironment.class).getTmpDir(), fileName).toPath());
				location = "/tmp/" + fileName;
			}
		} catch (IllegalArgumentException e) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		resp.setContentType("text/plain;charset=UTF-8");
		resp.getWriter().write(location);
	}
}
