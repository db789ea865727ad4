package dravedor.erp.framework.core;

import dravedor.erp.framework.util.ClassUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 平台请求过滤器：服务器启动后，请求在当前层的类加载器上执行
 */
public class PlatformHttpFilter implements Filter {

	public PlatformHttpFilter() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (!ServerStat.getStat().isStarted()) {
			chain.doFilter(request, response);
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
