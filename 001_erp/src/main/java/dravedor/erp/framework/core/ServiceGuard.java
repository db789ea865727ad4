package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.UUID;

/**
 * 服务守卫：让当前线程以服务用户的身份在指定账套中运行
 */
public final class ServiceGuard {

	private ServiceGuard() {
	}

	/**
	 * 当前线程切换到指定账套，并在该账套中注册服务用户的服务会话作为当前会话
	 */
	public static void ensureFrameworkPolicy(String userId, String dataArea) {
		ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea(dataArea);
		String userSessionId = "service_" + UUID.randomUUID();
		ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, userSessionId);
		UserSession session = new UserSession(SessionType.Service, userSessionId, userId);
		session.setUserName(userId);
		session.setProperty("Dravedor_ERP_Data_Area", dataArea);
		ObjectContainer.getInstance(UserSessionManager.class, dataArea).registerNewSession(session);
	}
}
