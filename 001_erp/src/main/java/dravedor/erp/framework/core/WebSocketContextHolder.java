package dravedor.erp.framework.core;

import javax.websocket.EndpointConfig;

/**
 * 当前线程的WebSocket端点配置，由WebSocket端点以EndpointConfig类名为键放入线程属性
 */
public final class WebSocketContextHolder {

	private WebSocketContextHolder() {
	}

	public static EndpointConfig getEndpointConfig() {
		return (EndpointConfig) ThreadLocalManager.getProperty(EndpointConfig.class.getName());
	}
}
