package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.util.List;

/**
 * 基于数据库的用户会话存储
 */
public class UserSessionStoreJDBCImpl implements UserSessionStore {

	public UserSessionStoreJDBCImpl() {
	}

	@Override
	public UserSession getUserSession(String sessionId) {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public List<UserSession> getUserSessions() {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public void addUserSession(UserSession session) {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public void removeUserSession(String sessionId) {
		throw new UnsupportedOperationException("尚未实现");
	}
}
