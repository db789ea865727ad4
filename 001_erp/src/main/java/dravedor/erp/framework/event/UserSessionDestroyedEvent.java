/*
 * Event that carries only a UserSession as its source, with no extra data.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.security.UserSession;

/**
 * 用户退出系统事件
 */
public class UserSessionDestroyedEvent extends UserSessionEvent {
	public UserSessionDestroyedEvent(UserSession userSession) {
		super(userSession);
	}
}
