package dravedor.erp.framework.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 服务调用Servlet，将请求交给ServiceController处理
 */
public class ServiceControllerServlet extends HttpServlet {

	public ServiceControllerServlet() {
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "服务未启动");
	}
}
