package dravedor.erp.framework.core;

/**
 * 框架版本信息
 */
public final class FrameworkVersion {

	private static final FrameworkVersion INSTANCE = new FrameworkVersion();

	private static final String VERSION = "1.0.0";

	private FrameworkVersion() {
	}

	public static FrameworkVersion getInstance() {
		return INSTANCE;
	}

	public String getVersion() {
		return VERSION;
	}
}
