package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import dravedor.erp.ServerStarter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LayersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ServerStarter starter;

	private boolean started;

	@Before
	public void start() throws Exception {
		starter = new ServerStarter(folder.getRoot())
				.withClass("sys", "dravedor.erp.layers.sys.classes.Clock", layerClass("sys", "Clock"))
				.withClass("isv", "dravedor.erp.layers.isv.classes.Greeting", layerClass("isv", "Greeting"))
				.withClass("ent", "dravedor.erp.layers.ent.classes.Greeting", layerClass("ent", "Greeting"));
		starter.start();
		started = true;
	}

	@After
	public void stop() {
		if (started) {
			starter.stop();
		}
	}

	private static String layerClass(String layer, String name) {
		return String.format("package dravedor.erp.layers.%s.classes; public class %s { public String toString() { return \"%s\"; } }", layer, name, layer);
	}

	@Test
	public void layersAreChainedWithOneLoaderEachParentedByTheLayerBelow() {
		LayerDefinationManager layerManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
		List<String> names = new ArrayList<>();
		for (LayerDefination layer = layerManager.getRootLayer(); layer != null; layer = layerManager.getLayer(layer.getUpperLayer())) {
			names.add(layer.getLayerName());
			ClassLoader parent = classLoaderManager.getLayerClassLoader(layer.getLayerName()).getParent();
			if (names.size() > 1) {
				assertSame(classLoaderManager.getLayerClassLoader(layer.getLowerLayer()), parent);
			} else {
				assertEquals("Dravedor_ERP_No_More_Layer", layer.getLowerLayer());
			}
		}
		assertEquals(Arrays.asList("sys", "isv", "ent", "app", "plg", "ext"), names);
		assertEquals("ext", layerManager.getCurrentLayer().getLayerName());
		assertEquals(4, layerManager.getLayerLevel("app"));
	}

	@Test
	public void layerClassLocatorSearchesDownFromTheCurrentLayer() throws Exception {
		LayerClassLocator locator = ObjectContainer.getInstance(LayerClassLocator.class);
		Class<?> clock = locator.getLayerClass("dravedor.erp.layers.ext.classes.Clock");
		assertEquals("dravedor.erp.layers.sys.classes.Clock", clock.getName());
		assertSame(ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("sys"), clock.getClassLoader());
		Class<?> greeting = locator.getLayerClass("dravedor.erp.layers.app.classes.Greeting");
		assertEquals("ent", greeting.getDeclaredConstructor().newInstance().toString());
	}

	@Test
	public void reloadAndStopLeaveNoLayerLoaderBehind() throws Exception {
		WeakReference<ClassLoader> loader = touchTopLayerLoader();
		starter.reload();
		assertCollected(loader);

		starter.start();
		loader = touchTopLayerLoader();
		starter.stop();
		started = false;
		assertCollected(loader);
	}

	private WeakReference<ClassLoader> touchTopLayerLoader() {
		ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass("dravedor.erp.layers.ext.classes.Greeting");
		return new WeakReference<>(ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("ext"));
	}

	private void assertCollected(WeakReference<ClassLoader> loader) throws InterruptedException {
		for (int i = 0; i < 20 && loader.get() != null; i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertNull(loader.get());
	}
}
