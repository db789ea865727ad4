package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.ServerStarter;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManagerImpl;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadingEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.resource.LayerFrontendServlet;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

public class SolutionLoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** 测试方案、插件的入口类记下的调用 */
	public static final List<String> calls = new ArrayList<>();

	private static final List<String> LOADED = Arrays.asList("sol.registerObjects", "plug.registerObjects", "sol.initialize",
			"plug.initialize", "sol.loaded", "plug.loaded");

	private ServerStarter starter;

	private File solutionDir;

	private File pluginDir;

	private boolean started;

	/** 方案或插件的入口类：记下各步调用，初始化时添加一个方案加载事件监听器 */
	private static String entry(String packageName, String className, Class<?> base, String name) {
		return String.format("package %1$s; import static dravedor.erp.framework.core.SolutionLoaderTest.calls; import dravedor.erp.framework.event.*;"
				+ "public class %2$s extends %3$s { public void registerObjects() { calls.add(\"%4$s.registerObjects\"); }"
				+ " public void initialize() { calls.add(\"%4$s.initialize\"); ApplicationEventHelper.addApplicationListener("
				+ "new ApplicationListener<SolutionLoadedEvent>() { public void onApplicationEvent(SolutionLoadedEvent e) { calls.add(\"%4$s.loaded\"); } }); }"
				+ " public void destroy() { calls.add(\"%4$s.destroy\"); } }", packageName, className, base.getName(), name);
	}

	@Before
	public void prepare() throws Exception {
		calls.clear();
		starter = new ServerStarter(folder.getRoot());
		FileUtils.copyDirectory(new File("src/test/resources/solution"), new File(starter.home, "Project"));
		solutionDir = new File(starter.home, "Project/Solutions/sol");
		pluginDir = new File(starter.home, "Project/Plugins/sol/plug");
		starter.withClassIn("Project/Solutions/sol/layerclasses", "sol.layers.app.core.Application",
				entry("sol.layers.app.core", "Application", dravedor.erp.framework.core.solution.Solution.class, "sol"))
				.withClassIn("Project/Plugins/sol/plug/binary/classes", "plug.layers.plg.core.ApplicationPlugin",
						entry("plug.layers.plg.core", "ApplicationPlugin", dravedor.erp.framework.core.plugin.SolutionPlugin.class, "plug"))
				.withClassIn("Project/Extensions/sol/binary/classes", "sol.layers.ext.core.Hook", "package sol.layers.ext.core; public class Hook { }");
		new File(pluginDir, "binary/lib").mkdirs();
		new File(pluginDir, "model/resource").mkdirs();
	}

	private void start() {
		started = true;
		starter.start();
	}

	@After
	public void stop() {
		if (started) {
			starter.stop();
		}
	}

	private static void zip(File dir, File zipFile) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File file : FileUtils.listFiles(dir, null, true)) {
				out.putNextEntry(new ZipEntry(dir.toPath().relativize(file.toPath()).toString().replace('\\', '/')));
				Files.copy(file.toPath(), out);
			}
		}
	}

	/** 通过LayerFrontendServlet读取前端文件 */
	private static String frontend(String pathInfo) throws Exception {
		LayerFrontendServlet servlet = new LayerFrontendServlet();
		servlet.init(new MockServletConfig());
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/DravedorERP/layers" + pathInfo);
		request.setPathInfo(pathInfo);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response.getStatus() + " " + response.getContentAsString();
	}

	private static GOT_Table bill() {
		return ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, "sol.Bill");
	}

	@Test
	public void solutionAndPluginFoldersAreLoadedAndStopUnloadsThem() throws Exception {
		File client = new File(starter.home, "Project/Client/DravedorERP/layers");
		FileUtils.write(new File(client, "app/sol/index.js"), "sol source", "UTF-8");
		FileUtils.write(new File(client, "plg/sol/plug/plug.js"), "plug source", "UTF-8");
		start();
		assertEquals("200 sol source", frontend("/app/sol/index.js"));
		assertEquals("200 plug source", frontend("/plg/sol/plug/plug.js"));
		assertEquals(LOADED, calls);
		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
		assertSame(classLoaderManager.getSolutionClassLoader("sol"),
				classLoaderManager.getLayerClassLoader("app").loadClass("sol.layers.app.core.Application").getClassLoader());
		assertSame(classLoaderManager.getSolutionPluginClassLoader("plug"),
				classLoaderManager.getLayerClassLoader("plg").loadClass("plug.layers.plg.core.ApplicationPlugin").getClassLoader());
		assertSame(classLoaderManager.getSolutionExtensionClassLoader("sol"),
				classLoaderManager.getLayerClassLoader("ext").loadClass("sol.layers.ext.core.Hook").getClassLoader());
		assertNotNull(bill().getTableFieldByName("Code"));
		// 插件增量只合并到打包部署的方案
		assertNull(bill().getTableFieldByName("plug.Discount"));

		calls.clear();
		starter.stop();
		started = false;
		assertEquals(Arrays.asList("plug.destroy", "sol.destroy"), calls);
	}

	@Test
	public void solutionDataTypeClassIsFoundByItsPrefixedName() throws Exception {
		starter.withClassIn("Project/Solutions/sol/layerclasses", "sol.layers.app.datatypes.DataType_Amount",
				"package sol.layers.app.datatypes; public class DataType_Amount { }");
		start();
		assertEquals("sol.layers.app.datatypes.DataType_Amount", ObjectContainer.getInstance(LayerClassLocator.class)
				.getLayerClass(LayerClassType.DataType, "DataType_sol.Amount").getName());
	}

	@Test
	public void solutionPackageLoadsTheSameWayWithThePluginFieldMergedAndItsFrontendCopied() throws Exception {
		new File(solutionDir, "binary").mkdirs();
		zip(new File(solutionDir, "layerclasses"), new File(solutionDir, "binary/sol.jar"));
		FileUtils.deleteDirectory(new File(solutionDir, "layerclasses"));
		zip(solutionDir, new File(solutionDir.getParentFile(), "sol.solution"));
		FileUtils.deleteDirectory(solutionDir);
		FileUtils.write(new File(pluginDir, "frontend/plug.js"), "plug package", "UTF-8");
		zip(pluginDir, new File(pluginDir.getParentFile(), "plug.plugin"));
		FileUtils.deleteDirectory(pluginDir);
		start();
		assertEquals("200 plug package", frontend("/plg/sol/plug/plug.js"));
		assertEquals(200, Integer.parseInt(frontend("/app/sol/index.js").substring(0, 3)));

		assertEquals(LOADED, calls);
		assertSame(ObjectContainer.getInstance(ClassLoaderManager.class).getSolutionClassLoader("sol"), ObjectContainer
				.getInstance(ClassLoaderManager.class).getLayerClassLoader("app").loadClass("sol.layers.app.core.Application").getClassLoader());
		assertNotNull(bill().getTableFieldByName("plug.Discount"));
		File frontend = new File(starter.home, "Project/Client/DravedorERP/layers/app/sol");
		assertTrue(new File(frontend, "index.js").isFile());

		ObjectContainer.getInstance(SolutionLoaderManager.class).unloadSolution("sol");
		assertFalse(frontend.exists());
	}

	@Test
	public void pluginPackageIsKeptOverPluginFolderWithTheSameId() throws Exception {
		zip(pluginDir, new File(pluginDir.getParentFile(), "plug.plugin"));
		start();
		assertEquals(LOADED, calls);
		SolutionPluginDefinitionManager pluginManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		assertEquals(1, pluginManager.getSolutionPlugins().size());
		assertEquals(SolutionPluginDeploymentMode.Package, pluginManager.getSolutionPlugin("plug").getDeploymentMode());
	}

	@Test
	public void twoPluginPackagesWithOneIdAreRefused() throws Exception {
		zip(pluginDir, new File(pluginDir.getParentFile(), "a.plugin"));
		zip(pluginDir, new File(pluginDir.getParentFile(), "b.plugin"));
		try {
			start();
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage().contains("两个Package部署模式的P1方案插件"));
		}
	}

	@Test
	public void folderThatIsNotASolutionIsSkippedWithAWarning() throws Exception {
		new File(solutionDir.getParentFile(), "notes").mkdirs();
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		org.apache.log4j.Logger.getLogger(SolutionDefinitionManagerImpl.class).addAppender(appender);
		try {
			start();
		} finally {
			org.apache.log4j.Logger.getLogger(SolutionDefinitionManagerImpl.class).removeAppender(appender);
		}
		assertEquals(Collections.singletonList("sol"), ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions()
				.stream().map(SolutionDefinition::getSolutionName).collect(Collectors.toList()));
		assertTrue(log.toString().contains("WARN - 方案根目录" + solutionDir.getParentFile().getAbsolutePath() + "下存在无效的方案目录notes"));
	}

	@Test
	public void unloadingPublishesTheEventAndDropsListenersLoadersAndEntities() throws Exception {
		start();
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<SolutionUnLoadingEvent>() {
			@Override
			public void onApplicationEvent(SolutionUnLoadingEvent event) {
				calls.add("unloading:" + event.getSolutinName());
			}
		});
		calls.clear();
		ObjectContainer.getInstance(SolutionLoaderManager.class).unloadSolution("sol");
		assertEquals(Arrays.asList("unloading:sol", "plug.destroy", "sol.destroy"), calls);

		ApplicationEventHelper.publishApplicationEvent(new SolutionLoadedEvent("sol"));
		assertEquals(3, calls.size());
		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
		assertNull(classLoaderManager.getSolutionClassLoader("sol"));
		assertNull(classLoaderManager.getSolutionPluginClassLoader("plug"));
		assertNull(classLoaderManager.getSolutionExtensionClassLoader("sol"));
		assertNull(ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution("sol"));
		assertNull(bill());
	}
}
