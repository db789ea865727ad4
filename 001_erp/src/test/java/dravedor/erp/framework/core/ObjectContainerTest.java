package dravedor.erp.framework.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ObjectContainerTest {

	interface Probe {
	}

	@Test
	public void keyedInstancesAreSeparateFromTheDefaultOne() {
		Probe defaultProbe = new Probe() {
		};
		Probe dynamicProbe = new Probe() {
		};
		assertNull(ObjectContainer.getInstance(Probe.class));
		ObjectContainer.registerInstance(Probe.class, defaultProbe);
		ObjectContainer.registerInstance(Probe.class, "dynamic", dynamicProbe);

		assertSame(defaultProbe, ObjectContainer.getInstance(Probe.class));
		assertSame(dynamicProbe, ObjectContainer.getInstance(Probe.class, "dynamic"));
		assertNull(ObjectContainer.getInstance(Probe.class, "other"));

		ObjectContainer.removeInstance(Probe.class, "dynamic");
		assertNull(ObjectContainer.getInstance(Probe.class, "dynamic"));
		assertSame(defaultProbe, ObjectContainer.getInstance(Probe.class));
	}
}
