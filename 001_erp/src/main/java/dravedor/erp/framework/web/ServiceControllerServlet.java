package dravedor.erp.framework.web;

import dravedor.erp.framework.core.ObjectContainer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * 客户端服务调用入口：POST请求的request参数或请求体为命令的JSON文本，应答为UTF-8的JSON
 */
public class ServiceControllerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public ServiceControllerServlet() {
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding(StandardCharsets.UTF_8.name());
		String request = req.getParameter("request");
		if (request == null) {
			request = IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8);
		}
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().write(ObjectContainer.getInstance(ServiceController.class).call(request));
	}
}
