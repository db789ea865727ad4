package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 账套的用户会话管理器：服务会话（Id以service_开头）由服务会话Provider保存，用户会话由认证会话Provider保存
 * （存储方式由Config.xml指定）；注册了外部帐号体系Provider时，当前会话也从它查找
 */
public class UserSessionManagerImpl implements UserSessionManager {

	private final UserSessionProvider serviceProvider = new ServiceUserSessionProviderImpl();

	private final UserSessionProvider authenticationProvider = new AuthenticationUserSessionProviderImpl();

	@Override
	public UserSession getCurrentSession() {
		UserSession userSession = serviceProvider.getCurrentUserSession();
		ExtensionUserSessionProvider extensionProvider = ObjectContainer.getInstance(ExtensionUserSessionProvider.class);
		if (userSession == null && extensionProvider != null) {
			userSession = extensionProvider.getCurrentUserSession();
		}
		return userSession != null ? userSession : authenticationProvider.getCurrentUserSession();
	}

	@Override
	public UserSession getSession(String userSessionId) {
		UserSession userSession = serviceProvider.getUserSession(userSessionId);
		return userSession != null ? userSession : authenticationProvider.getUserSession(userSessionId);
	}

	@Override
	public void registerNewSession(UserSession userSession) {
		providerOf(userSession).addUserSession(userSession);
	}

	@Override
	public void removeSession(UserSession userSession) {
		if (userSession != null) {
			providerOf(userSession).removeUserSession(userSession.getUserSessionId());
		}
	}

	private UserSessionProvider providerOf(UserSession userSession) {
		return userSession.getSessionType() == SessionType.Service ? serviceProvider : authenticationProvider;
	}
}
