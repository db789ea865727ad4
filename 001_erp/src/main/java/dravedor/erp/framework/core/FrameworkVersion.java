package dravedor.erp.framework.core;

/**
 * 框架版本信息
 */
public final class FrameworkVersion {

	private static final FrameworkVersion INSTANCE = new FrameworkVersion();

	private FrameworkVersion() {
	}

	public static FrameworkVersion getInstance() {
		return INSTANCE;
	}

	public String getVersion() {
		throw new UnsupportedOperationException("尚未实现");
	}
}
