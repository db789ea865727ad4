package dravedor.erp.framework.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PerformanceTimeWatchTest {

	@Test
	public void stageTimedTwiceAddsUp() throws Exception {
		PerformanceTimeWatch.clearAll();
		PerformanceTimeWatch.start("load");
		Thread.sleep(30);
		PerformanceTimeWatch.stop("load");
		long first = PerformanceTimeWatch.totalTimeMills("load");
		PerformanceTimeWatch.start("load");
		Thread.sleep(30);
		PerformanceTimeWatch.stop("load");
		long total = PerformanceTimeWatch.totalTimeMills("load");
		assertTrue(first >= 30);
		assertTrue(total >= first + 30);
	}
}
