package dravedor.erp.framework.security;

import java.util.List;

/**
 * 用户会话Provider接口
 */
public interface UserSessionProvider {

	UserSession getUserSession(String sessionId);

	UserSession getCurrentUserSession();

	List<UserSession> getUserSessions();

	void addUserSession(UserSession session);

	void removeUserSession(String sessionId);
}
