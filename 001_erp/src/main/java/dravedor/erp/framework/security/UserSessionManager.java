package dravedor.erp.framework.security;

/**
 * 账套的用户会话管理器接口
 */
public interface UserSessionManager {

	UserSession getCurrentSession();

	UserSession getSession(String userSessionId);

	void registerNewSession(UserSession userSession);

	void removeSession(UserSession userSession);
}
