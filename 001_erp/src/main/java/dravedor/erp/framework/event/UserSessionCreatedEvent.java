/*
 * Event with a UserSession as its source and a client-information map exposed read-only.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.security.UserSession;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户登录系统事件
 */
public class UserSessionCreatedEvent extends UserSessionEvent {

	private Map<String, Object> clientInfo = new HashMap<>();

	public UserSessionCreatedEvent(UserSession userSession, Map<String, Object> clientInfo) {
		super(userSession);
		// A null map keeps the empty default. A non-null one is stored as given, so its owner's
		// changes show through the read-only view.
		if (clientInfo != null) {
			this.clientInfo = clientInfo;
		}
	}

	public Map<String, Object> getClientInfo() {
		return Collections.unmodifiableMap(clientInfo);
	}
}
