package dravedor.erp.framework.core;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 请求监听器：请求开始时绑定请求供HttpContext使用，结束时解除绑定并清除线程属性
 */
public class G3HttpRequestListener implements ServletRequestListener {

	public G3HttpRequestListener() {
	}

	@Override
	public void requestInitialized(ServletRequestEvent sre) {
		if (sre.getServletRequest() instanceof HttpServletRequest) {
			RequestContextHolder.setRequestAttributes(new ServletRequestAttributes((HttpServletRequest) sre.getServletRequest()));
		}
	}

	@Override
	public void requestDestroyed(ServletRequestEvent sre) {
		RequestContextHolder.resetRequestAttributes();
		ThreadLocalManager.clear();
	}
}
