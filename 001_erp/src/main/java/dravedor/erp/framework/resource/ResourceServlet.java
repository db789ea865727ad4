package dravedor.erp.framework.resource;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 资源文件处理Servlet
 */
public class ResourceServlet extends HttpServlet {

	public ResourceServlet() {
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "服务未启动");
	}
}
