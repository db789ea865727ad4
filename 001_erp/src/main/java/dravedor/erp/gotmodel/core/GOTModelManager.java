package dravedor.erp.gotmodel.core;

/**
 * GOT模型的注册、初始化与销毁
 */
public final class GOTModelManager {

	private GOTModelManager() {
	}

	public static void registerObjects() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static void init() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static void destroyModel() {
		throw new UnsupportedOperationException("尚未实现");
	}
}
