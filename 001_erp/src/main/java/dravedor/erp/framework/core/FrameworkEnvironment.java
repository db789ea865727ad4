package dravedor.erp.framework.core;

import java.io.File;

/**
 * 框架环境参数
 */
public final class FrameworkEnvironment {

	private FrameworkEnvironment() {
	}

	public static File getDravedorDir() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static boolean isDebug() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static int getJsoncompressLength() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static String getWebAnonymousUserId() {
		throw new UnsupportedOperationException("尚未实现");
	}
}
