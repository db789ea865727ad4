package dravedor.erp.framework.tools;

/**
 * 字符串工具类
 */
public final class StringHelper {

	private StringHelper() {
	}

	/**
	 * 首字母小写
	 */
	public static String lowerFirst(String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		return Character.toLowerCase(str.charAt(0)) + str.substring(1);
	}

	/**
	 * 首字母大写
	 */
	public static String upperFirst(String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		return Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}

	/**
	 * 字符串非空且不全是空白
	 */
	public static boolean isNotBlank(String str) {
		return str != null && !str.trim().isEmpty();
	}
}
