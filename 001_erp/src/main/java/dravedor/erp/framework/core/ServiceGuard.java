package dravedor.erp.framework.core;

/**
 * 服务守卫，确保服务用户的框架会话策略
 */
public final class ServiceGuard {

	private ServiceGuard() {
	}

	public static void ensureFrameworkPolicy(String userId, String dataArea) {
		throw new UnsupportedOperationException("尚未实现");
	}
}
