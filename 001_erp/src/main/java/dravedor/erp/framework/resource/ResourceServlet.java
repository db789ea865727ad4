package dravedor.erp.framework.resource;

import dravedor.erp.framework.core.ObjectContainer;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * 资源文件处理Servlet：/resource/&lt;资源相对路径&gt;应答资源管理器中的资源项，不存在或超出资源范围时应答404
 */
public class ResourceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public ResourceServlet() {
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getPathInfo();
		ResourceManager resourceManager = ObjectContainer.getInstance(ResourceManager.class);
		try {
			if (path == null || !resourceManager.exists(path)) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.valueOf(path));
				return;
			}
		} catch (IllegalArgumentException e) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, path);
			return;
		}
		String contentType = getServletContext().getMimeType(path);
		if (contentType != null) {
			resp.setContentType(contentType);
		}
		try (InputStream inputStream = resourceManager.getItemStream(path)) {
			IOUtils.copy(inputStream, resp.getOutputStream());
		}
	}
}
