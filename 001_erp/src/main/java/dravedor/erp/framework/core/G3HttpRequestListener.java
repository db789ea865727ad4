package dravedor.erp.framework.core;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

/**
 * 请求监听器，负责请求开始与结束时的处理
 */
public class G3HttpRequestListener implements ServletRequestListener {

	public G3HttpRequestListener() {
	}

	@Override
	public void requestInitialized(ServletRequestEvent sre) {
	}

	@Override
	public void requestDestroyed(ServletRequestEvent sre) {
	}
}
