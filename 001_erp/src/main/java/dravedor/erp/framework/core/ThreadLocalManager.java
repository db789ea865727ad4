package dravedor.erp.framework.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程变量管理器，保存当前线程的属性
 */
public final class ThreadLocalManager {

	private static final ThreadLocal<Map<String, Object>> properties = ThreadLocal.withInitial(HashMap::new);

	private ThreadLocalManager() {
	}

	public static Object getProperty(String key) {
		return properties.get().get(key);
	}

	public static void setProperty(String key, Object value) {
		properties.get().put(key, value);
	}

	public static void removeProperty(String key) {
		properties.get().remove(key);
	}

	/**
	 * 清除当前线程的所有属性
	 */
	public static void clear() {
		properties.remove();
	}

	public static String getDravedorSessionId() {
		return (String) getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
	}

	public static void setDravedorSessionId(String dravedorSessionId) {
		setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, dravedorSessionId);
	}
}
