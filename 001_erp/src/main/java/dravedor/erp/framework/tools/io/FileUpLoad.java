package dravedor.erp.framework.tools.io;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 文件上传Servlet
 */
public class FileUpLoad extends HttpServlet {

	public FileUpLoad() {
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "服务未启动");
	}
}
