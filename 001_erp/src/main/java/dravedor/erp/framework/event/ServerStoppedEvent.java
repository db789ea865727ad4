package dravedor.erp.framework.event;

import dravedor.erp.framework.core.ERPServer;

/**
 * 服务器已停止
 */
public class ServerStoppedEvent extends ApplicationEvent {
	public ServerStoppedEvent() {
		super(ERPServer.class);
	}
}
