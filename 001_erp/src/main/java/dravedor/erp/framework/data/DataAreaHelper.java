package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 账套对象帮助类，提供访问当前账套对象的功能。
 */
public class DataAreaHelper {

	/**
	 * 根据类型返回当前账套的对象实例
	 * @param <T> 类名
	 * @param c 待获取对象的类
	 * @return 账套的对象
	 */
	public static <T>T getInstance(Class<T> c) {
		return DataAreaObjectContainer.getCurrentDataAreaInstance(c);
	}

	/**
	 * 将账套数据项放入账套对象容器
	 * @param key 账套数据项键
	 * @param value 账套数据项值
	 */
	public synchronized static void put(String key, Object value)
	{
		// put, remove and get all lock on the DataAreaHelper class, so they serialize with each
		// other. getInstance takes no lock.
		DataAreaObjectContainer.put(key, value);
	}
	 
	/**
	 * 从账套对象容器中移除账套数据项
	 * @param key 账套数据项键
	 */
	 public synchronized static void remove(String key)
	 {
		 DataAreaObjectContainer.remove(key);
	 }
	 
	/**
	 * 从账套对象容器中取得账套项值
	 * @param key 账套项键
	 * @return 账套数据项值
	 */
	 public synchronized static Object get(String key)
	 {
		 return DataAreaObjectContainer.get(key);
	 }
	 
	 /**
	  * 获取当前的账套名称
	  * @return 账套名称
	  */
	 public static String getCurrentDataArea() {
		 DataAreaManager dataAreaManager = ObjectContainer.getInstance(DataAreaManager.class);
		 // This returns null when the container holds no DataAreaManager. getDefaultDataArea has
		 // no such guard.
		 if(dataAreaManager == null) {
			 return null;
		 }
		 return dataAreaManager.getCurrentDataArea();
	 }
	 
	 /**
	  * 获取默认的账套名称
	  * @return 默认的账套名称
	  */
	 public static String getDefaultDataArea() {
		 return ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea();
	 }
}
