package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基于内存的用户会话存储
 */
public class UserSessionStoreMemoryImpl implements UserSessionStore {

	private final Map<String, UserSession> userSessions = new ConcurrentHashMap<>();

	public UserSessionStoreMemoryImpl() {
	}

	@Override
	public UserSession getUserSession(String sessionId) {
		return userSessions.get(sessionId);
	}

	@Override
	public List<UserSession> getUserSessions() {
		return new ArrayList<>(userSessions.values());
	}

	@Override
	public void addUserSession(UserSession session) {
		userSessions.put(session.getUserSessionId(), session);
	}

	@Override
	public void removeUserSession(String sessionId) {
		userSessions.remove(sessionId);
	}
}
