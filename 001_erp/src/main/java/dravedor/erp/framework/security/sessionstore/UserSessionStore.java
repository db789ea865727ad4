package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.util.List;

/**
 * 用户会话存储接口
 */
public interface UserSessionStore {

	UserSession getUserSession(String sessionId);

	List<UserSession> getUserSessions();

	void addUserSession(UserSession session);

	void removeUserSession(String sessionId);
}
