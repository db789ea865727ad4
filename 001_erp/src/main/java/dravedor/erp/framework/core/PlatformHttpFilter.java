package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.util.ClassUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * 平台请求过滤器：服务器未启动时应答503，启动后请求在当前层的类加载器上、在其用户会话所在的账套中执行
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
		DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
		String dataArea = sessionDataArea(switcher);
		if (dataArea != null) {
			switcher.startUsingDataArea(dataArea);
		}
		try {
			chain.doFilter(request, response);
		} finally {
			if (dataArea != null) {
				switcher.endUsingDataArea(dataArea);
			}
			thread.setContextClassLoader(contextClassLoader);
		}
	}

	/**
	 * 请求的用户会话所注册的账套：依次在各账套中查找请求的用户会话
	 */
	private static String sessionDataArea(DataAreaSwitcher switcher) {
		for (DataArea dataArea : ObjectContainer.getInstance(DataAreaManager.class).getDataAreas()) {
			switcher.startUsingDataArea(dataArea.getName());
			UserSession userSession = UserSession.current();
			switcher.endUsingDataArea(dataArea.getName());
			if (userSession != null) {
				return userSession.getProperty("Dravedor_ERP_Data_Area");
			}
		}
		return null;
	}
}
