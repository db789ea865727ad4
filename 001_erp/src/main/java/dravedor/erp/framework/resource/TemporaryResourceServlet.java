package dravedor.erp.framework.resource;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 临时文件处理Servlet：/tmp/&lt;相对路径&gt;应答临时目录（主目录下的Temp）中的文件，不存在或超出临时目录时应答404
 */
public class TemporaryResourceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public TemporaryResourceServlet() {
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Path tmpDir = ObjectContainer.getInstance(DravedorEnvironment.class).getTmpDir().toPath().toAbsolutePath().normalize();
		Path file = new File(tmpDir.toFile(), String.valueOf(req.getPathInfo())).toPath().toAbsolutePath().normalize();
		if (req.getPathInfo() == null || !file.startsWith(tmpDir) || !Files.isRegularFile(file)) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, req.getPathInfo());
			return;
		}
		String contentType = getServletContext().getMimeType(file.getFileName().toString());
		if (contentType != null) {
			resp.setContentType(contentType);
		}
		Files.copy(file, resp.getOutputStream());
	}
}
