package dravedor.erp.gotmodel.core;

/**
 * GOT实体辅助工具类
 */
public final class GOTHelper {

	private GOTHelper() {
	}

	/**
	 * 获取实体类对应的GOT实体Id
	 */
	public static String getEntityId(Class<?> entityClass) {
		throw new UnsupportedOperationException("尚未实现");
	}
}
