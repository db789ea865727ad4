package dravedor.erp.framework.core;

import javax.websocket.EndpointConfig;

/**
 * 当前线程的WebSocket上下文
 */
public final class WebSocketContextHolder {

	private WebSocketContextHolder() {
	}

	public static EndpointConfig getEndpointConfig() {
		throw new UnsupportedOperationException("尚未实现");
	}
}
