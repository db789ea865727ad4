package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.util.List;

/**
 * 基于Redis的用户会话存储
 */
public class UserSessionStoreRedisImpl implements UserSessionStore {

	/** Redis主机名 */
	private final String hostName;
	/** Redis端口 */
	private final int port;
	/** Redis密码 */
	private final String password;

	public UserSessionStoreRedisImpl(String hostName, int port, String password) {
		this.hostName = hostName;
		this.port = port;
		this.password = password;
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
