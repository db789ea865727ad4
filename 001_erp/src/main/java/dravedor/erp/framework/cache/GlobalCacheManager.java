package dravedor.erp.framework.cache;

import java.util.concurrent.Future;

/**
 * 全局缓存管理器接口
 */
public interface GlobalCacheManager {

	void put(Object key, Object value);

	void put(Object key, Object value, int expire);

	void put(Object space, Object key, Object value);

	void put(Object space, Object key, Object value, int expire);

	void put(Object space, Object key, Future<?> future);

	void put(Object space, Object key, Future<?> future, int expire);

	Object get(Object key);

	Object get(Object space, Object key);

	Object remove(Object key);

	Object remove(Object space, Object key);

	void removeAll();
}
