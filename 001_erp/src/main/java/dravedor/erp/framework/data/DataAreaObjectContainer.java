package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 账套对象容器：当前账套为本线程切换到的账套，未切换时为账套管理器的当前账套
 */
public final class DataAreaObjectContainer {

	/** 线程属性：本线程切换到的账套 */
	private static final String USING_DATA_AREAS = "Dravedor_ERP_Using_Data_Areas";

	private static final Map<String, Map<String, Object>> dataAreaItems = new ConcurrentHashMap<>();

	private DataAreaObjectContainer() {
	}

	/** 本线程开始使用账套，可嵌套 */
	static void startUsingDataArea(String dataArea) {
		usingDataAreas().push(dataArea);
	}

	/** 本线程结束使用账套 */
	static void endUsingDataArea(String dataArea) {
		usingDataAreas().remove(dataArea);
	}

	@SuppressWarnings("unchecked")
	private static Deque<String> usingDataAreas() {
		Deque<String> dataAreas = (Deque<String>) ThreadLocalManager.getProperty(USING_DATA_AREAS);
		if (dataAreas == null) {
			dataAreas = new ArrayDeque<>();
			ThreadLocalManager.setProperty(USING_DATA_AREAS, dataAreas);
		}
		return dataAreas;
	}

	public static String getCurrentDataArea() {
		String dataArea = usingDataAreas().peek();
		return dataArea != null ? dataArea : DataAreaHelper.getCurrentDataArea();
	}

	public static <T> T getCurrentDataAreaInstance(Class<T> type) {
		String dataArea = getCurrentDataArea();
		return dataArea == null ? null : ObjectContainer.getInstance(type, dataArea);
	}

	public static Object get(String key) {
		return items().get(key);
	}

	public static void put(String key, Object value) {
		items().put(key, value);
	}

	public static void remove(String key) {
		items().remove(key);
	}

	private static Map<String, Object> items() {
		return dataAreaItems.computeIfAbsent(getCurrentDataArea(), key -> new ConcurrentHashMap<>());
	}
}
