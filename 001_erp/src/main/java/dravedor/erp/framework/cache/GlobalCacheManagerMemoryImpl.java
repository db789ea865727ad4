/*
 * Keeps an in-memory, process-wide cache of values grouped into spaces; calls without a space use
 * a fixed default space named after this class. A value can be stored directly or as a pending
 * Future. get resolves a pending Future once, moves its result into the plain value map and keeps
 * the expiry set for the Future. Expiry times live in a separate per-space map that a daemon timer
 * sweeps every second, removing expired keys through remove. Writes and removals for a space are
 * serialized by locking on the space object itself.
 */
package dravedor.erp.framework.cache;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class GlobalCacheManagerMemoryImpl implements GlobalCacheManager {
	private static Logger log = Logger.getLogger(GlobalCacheManagerMemoryImpl.class);
	private final static Object DEFAULT_SPACE_KEY = GlobalCacheManagerMemoryImpl.class.getName();
	
	/**
	 * When true, put wraps each value in a WeakReference and get unwraps it, so the collector may
	 * drop a value and get then returns null.
	 */
	private boolean weakReference = false;
	
	private Map<Object,Map<Object,Object>> cacheData = new ConcurrentHashMap<>();
	private Map<Object,Map<Object,Future<?>>> cacheDataFutures= new ConcurrentHashMap<>();
	/**
	 * Holds the absolute expiry time in epoch milliseconds for each space and key; a key with no
	 * entry here never expires. Plain values and Futures share it because both are keyed the same
	 * way.
	 */
	private Map<Object,Map<Object,Long>> expireKeys = new ConcurrentHashMap<>();
	
	/**
	 * The second argument makes this a daemon timer, so it does not keep the JVM alive; its single
	 * thread runs every sweep.
	 */
	private Timer checkExpireCacheTimer = new Timer("Global Cache Expire  Check Timer", true);
	
	public GlobalCacheManagerMemoryImpl(){
		// checks for expired entries once per second
		checkExpireCacheTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try{
					checkExpireKeys();
				} catch(Throwable e){
					log.warn("全局缓存过期检查错误", e);
				}
			}
		}, 0, 1000);
	}
	
	private void checkExpireKeys(){
		// Every deadline is compared against this one timestamp; e.g. a key put at T with expire 5
		// holds T+5000 and is removed on the first sweep after that time.
		long timeMills = System.currentTimeMillis();
		
		Iterator<Entry<Object,Map<Object,Long>>>  iterator = expireKeys.entrySet().iterator();
		while(iterator.hasNext()){
			Entry<Object,Map<Object,Long>> entry = iterator.next();
			
			Iterator<Entry<Object, Long>> spaceIterator = entry.getValue().entrySet().iterator();
			while(spaceIterator.hasNext()) {
				Entry<Object, Long> spaceEntry = spaceIterator.next();
				if(spaceEntry.getValue() < timeMills) {
					log.debug(String.format("Remove Expire Global Cache 【%s  %s】", entry.getKey(),spaceEntry.getKey()));
					// remove also deletes this key from the expiry map and cancels any pending
					// Future. The iterator's own remove afterwards does not fail, because
					// ConcurrentHashMap iterators tolerate concurrent changes.
					remove(entry.getKey(), spaceEntry.getKey());
					spaceIterator.remove();
				}
			}
			
			// A space whose expiry map is empty, including one emptied by removeAll, is dropped
			// here so later sweeps skip it.
			if(expireKeys.get(entry.getKey()).isEmpty()) {
				iterator.remove();
			}
		}
	}
	
	public void put(Object key, Object value) {
		put(DEFAULT_SPACE_KEY, key, value);
	}
	@Override
	public void put(Object key, Object value, int expire) {
		put(DEFAULT_SPACE_KEY, key, value, expire);
	}
	@Override
	public void put(Object space, Object key, Object value) {
		put(space, key, value, -1);
	}
	@Override
	public void put(Object space, Object key, Object value, int expire) {
		// Locks on the space object itself, so two callers exclude each other only when they pass
		// the same instance, not merely equal ones.
		synchronized(space){
			if (!cacheData.containsKey(space)) {
				cacheData.put(space, new ConcurrentHashMap<>());
			}
			Map<Object,Object> spaceMap = cacheData.get(space);
			if(weakReference) {
				spaceMap.put(key, new WeakReference<Object>(value));
			} else {
				spaceMap.put(key, value);
			}
			if(expire>0) {
				if(!expireKeys.containsKey(space)) {
					expireKeys.put(space, new ConcurrentHashMap<>());
				}
				Map<Object,Long> spaceExpireKeys = expireKeys.get(space);
				// Multiplying by 1000L keeps the arithmetic in long, so large second counts do not
				// overflow int; e.g. expire 60 at time T stores T+60000.
				spaceExpireKeys.put(key, System.currentTimeMillis() + expire * 1000L);
			} else if(expire < 0 && expireKeys.containsKey(space)) {
				expireKeys.get(space).remove(key);
			}
		}
	}

	
	public void put(Object space, Object key, Future<?> future){
		put(space, key, future, -1);
	}
	@Override
	public void put(Object space, Object key, Future<?> future, int expire) {
		synchronized(space){
			if (!cacheDataFutures.containsKey(space)) {
				cacheDataFutures.put(space, new ConcurrentHashMap<>());
			}
			Map<Object,Future<?>> spaceFutureMap = cacheDataFutures.get(space);
			try {
				// A still-running Future already stored under this key is cancelled with
				// interruption before it is replaced; any exception from cancel is ignored.
				Future<?> _future = spaceFutureMap.get(key);
				if (_future != null && !_future.isDone()) {
					_future.cancel(true);
				}
			} catch (Exception e) {
			} 
			spaceFutureMap.put(key, future);
			if(expire>0) {
				if(!expireKeys.containsKey(space)) {
					expireKeys.put(space, new ConcurrentHashMap<>());
				}
				Map<Object,Long> spaceExpireKeys = expireKeys.get(space);
				spaceExpireKeys.put(key, System.currentTimeMillis() + expire * 1000L);
			} else if(expire < 0 && expireKeys.containsKey(space)) {
				expireKeys.get(space).remove(key);
			}
		}
		
	}

	public Object get(Object key) {
		return get(DEFAULT_SPACE_KEY, key);
	}
	public Object get(Object space,Object key) {
		synchronized(space){
			// a pending future is resolved once and its value moved into the plain cache
			if(cacheDataFutures.containsKey(space)) {
				Map<Object,Future<?>> spaceFutureMap = cacheDataFutures.get(space);
				if (spaceFutureMap.containsKey(key)) {
					Object value = null;
					try {
						// The Future is removed before get blocks, so each Future is resolved at
						// most once. The wait happens inside the space lock, so other writers to
						// this space wait too.
						value = spaceFutureMap.remove(key).get();
					} catch (InterruptedException | ExecutionException e) {
						throw new ERPException(ERPExceptionType.ERROR,String.format("%s.%s缓存错误",space,key), e);
					}
					// A null or Void result raises a WARN-level ERPException. The Future is
					// already gone by then, so a later get returns whatever the plain map holds.
					if (value == null || value instanceof Void) {
						throw new ERPException(ERPExceptionType.WARN,String.format("缓存%s.%s值错误，值不允许为空",space,key));
					}
					put(space, key, value, 0);// 0：保留future的过期时间
					if(spaceFutureMap.isEmpty()) {
						cacheDataFutures.remove(space);
					}
				}
			}
		}
		// The plain map is read outside the lock; ConcurrentHashMap keeps the single read
		// consistent.
		Map<Object,Object> spaceMap = cacheData.get(space);
		if(spaceMap != null) {
			Object object =  spaceMap.get(key);
			if(weakReference && object instanceof WeakReference) {
				return ((WeakReference<?>)object).get();
			} else {
				return object;
			}
		}
		return null;
	}
	
	public Object remove(Object key) {
		return remove(DEFAULT_SPACE_KEY, key);
	}
	@Override
	public synchronized Object remove(Object space, Object key) {
		synchronized(space){
			if (cacheDataFutures.containsKey(space)) {
				Map<Object,Future<?>> spaceFutureMap = cacheDataFutures.get(space);
			
				if(key==null) {
					Iterator<Entry<Object,Future<?>>> iterator = spaceFutureMap.entrySet().iterator();
					while(iterator.hasNext()) {
						Entry<Object,Future<?>> entry = iterator.next();
						 try {
							 entry.getValue().cancel(true);
						 } catch (Exception e1) {
						 }
						 iterator.remove();
					}
				} else if (spaceFutureMap.containsKey(key)) {
					Future<?> wrapperFuture = spaceFutureMap.remove(key);
					 try {
						wrapperFuture.cancel(true);
					 } catch (Exception e1) {
					 }
				}
			
				if(spaceFutureMap.isEmpty()) {
					cacheDataFutures.remove(space); 
				}
			}
		
			Map<Object,Long> spaceExpireKeys = expireKeys.get(space);
			if(spaceExpireKeys != null && key == null) {
				spaceExpireKeys.clear();
			} else if(spaceExpireKeys != null) {
				spaceExpireKeys.remove(key);
			}
			Map<Object,Object> spaceMap = cacheData.get(space);
			if(spaceMap != null && key == null) {
				spaceMap.clear();
			} else if(spaceMap != null && spaceMap.containsKey(key)) {
				return spaceMap.remove(key);
			}
			return null;
		}
	}
	@Override
	public synchronized void removeAll() {
		Iterator<Entry<Object,Map<Object,Future<?>>>> iterator = cacheDataFutures.entrySet().iterator();
		while(iterator.hasNext()) {
			Entry<Object,Map<Object,Future<?>>> entry = iterator.next();
			synchronized(entry.getKey()){
				Map<Object,Future<?>> spaceFutureMap = entry.getValue();
				Iterator<Entry<Object, Future<?>>> spaceIterator = spaceFutureMap.entrySet().iterator();
				while(spaceIterator.hasNext()) {
					Entry<Object, Future<?>> spaceEntry = spaceIterator.next();
					try {
						spaceEntry.getValue().cancel(true);
					 } catch (Exception e1) {
					 }
					spaceIterator.remove();
				}
				iterator.remove();
			}
		}
		for(Object space : cacheData.keySet()) {
			synchronized(space){
				cacheData.remove(space);
			}
		}
		// Expiry maps are cleared but their space entries stay until the next sweep drops them as
		// empty.
		for(Map<Object,Long> spaceExpireKeys : expireKeys.values()) {
			spaceExpireKeys.clear();
		}
	}
}
