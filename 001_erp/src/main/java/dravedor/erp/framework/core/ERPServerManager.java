package dravedor.erp.framework.core;

import javax.servlet.ServletContext;

/**
 * 服务器管理，负责服务器对象注册、数据账套及Web的初始化与销毁
 */
public final class ERPServerManager {

	private ERPServerManager() {
	}

	public static void registerObjects(ServletContext servletContext) {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static void init() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static void initializeDataAreas() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static void initializeWeb() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static void destroyWeb() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static void destroyDataAreas() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static void destroy() {
		throw new UnsupportedOperationException("尚未实现");
	}
}
