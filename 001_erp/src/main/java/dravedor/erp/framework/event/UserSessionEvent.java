/*
 * Base for events whose source is a UserSession, which getUserSession returns through a cast.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.security.UserSession;

/**
 * 用户会话事件
 */
public abstract class UserSessionEvent extends ApplicationEvent {
	public UserSessionEvent(UserSession userSession) {
		super(userSession);
	}

	public UserSession getUserSession() {
		return (UserSession) getSource();
	}
}
