package dravedor.erp.framework.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class GlobalCacheManagerTest {

	private final GlobalCacheManager cache = new GlobalCacheManagerMemoryImpl();

	@Test
	public void entryWithAnExpiryIsDroppedAfterIt() throws Exception {
		cache.put("key", "value", 1);
		cache.put("space", "key", "kept");
		assertEquals("value", cache.get("key"));
		for (int i = 0; i < 60 && cache.get("key") != null; i++) {
			Thread.sleep(50);
		}
		assertNull(cache.get("key"));
		assertEquals("kept", cache.get("space", "key"));
	}

	@Test
	public void putWithoutExpiryKeepsTheValueForGood() throws Exception {
		cache.put("key", "value", 1);
		cache.put("key", "kept");
		Thread.sleep(2100);
		assertEquals("kept", cache.get("key"));
	}

	@Test
	public void removeWithoutKeyClearsTheWholeSpace() {
		cache.put("space", "key", "value");
		cache.put("space", "pending", CompletableFuture.completedFuture("future"));
		cache.remove("space", null);
		assertNull(cache.get("space", "key"));
		assertNull(cache.get("space", "pending"));
	}

	@Test
	public void futureIsResolvedOnceAndItsValueKept() {
		CompletableFuture<String> future = CompletableFuture.completedFuture("first");
		cache.put("space", "key", future);
		assertEquals("first", cache.get("space", "key"));
		future.obtrudeValue("second");
		assertEquals("first", cache.get("space", "key"));
	}
}
