package dravedor.erp.framework.core;

/**
 * 框架管理，负责框架对象的注册、初始化与销毁
 */
public final class FrameworkManager {

	private FrameworkManager() {
	}

	public static void registerObjects() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static void init() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static void destroy() {
		throw new UnsupportedOperationException("尚未实现");
	}
}
