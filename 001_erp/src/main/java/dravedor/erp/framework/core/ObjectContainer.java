package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 对象容器，按接口类型（及名称）注册和查找框架对象
 */
public final class ObjectContainer {

	private static final String DEFAULT_NAME = "";

	private static final Map<Class<?>, Map<String, Object>> instances = new ConcurrentHashMap<>();

	private ObjectContainer() {
	}

	public static <T> T getInstance(Class<T> type) {
		return getInstance(type, DEFAULT_NAME);
	}

	public static <T> T getInstance(Class<T> type, String name) {
		Map<String, Object> named = instances.get(type);
		return named == null ? null : type.cast(named.get(name));
	}

	public static <T> void registerInstance(Class<T> type, T instance) {
		registerInstance(type, DEFAULT_NAME, instance);
	}

	public static <T> void registerInstance(Class<T> type, String name, T instance) {
		instances.computeIfAbsent(type, key -> new ConcurrentHashMap<>()).put(name, instance);
	}

	public static void removeInstance(Class<?> type, String name) {
		Map<String, Object> named = instances.get(type);
		if (named != null) {
			named.remove(name);
		}
	}
}
