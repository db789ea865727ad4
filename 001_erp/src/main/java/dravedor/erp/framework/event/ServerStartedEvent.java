package dravedor.erp.framework.event;

import dravedor.erp.framework.core.ERPServer;

/**
 * 服务器已启动
 */
public class ServerStartedEvent extends ApplicationEvent {
	public ServerStartedEvent() {
		super(ERPServer.class);
	}
}
