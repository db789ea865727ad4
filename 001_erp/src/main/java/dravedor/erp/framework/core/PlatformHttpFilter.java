package dravedor.erp.framework.core;

import dravedor.erp.framework.util.ClassUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * 平台请求过滤器：服务器未启动时应答503，启动后请求在当前层的类加载器上执行
 */
public class PlatformHttpFilter implements Filter {

	public PlatformHttpFilter() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (!ServerStat.getStat().isStarted()) {
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "服务未启动");
			return;
		}
		Thread thread = Thread.currentThread();
		ClassLoader contextClassLoader = thread.getContextClassLoader();
		thread.setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
		try {
			chain.doFilter(request, response);
		} finally {
			thread.setContextClassLoader(contextClassLoader);
		}
	}
}
