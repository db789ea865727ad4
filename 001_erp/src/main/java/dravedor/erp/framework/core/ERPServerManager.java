package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManagerImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManagerImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginResolverImpl;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManagerImpl;
import dravedor.erp.framework.core.solution.SolutionLayer;
import dravedor.erp.framework.core.solution.SolutionLibraryLoader;
import dravedor.erp.framework.core.solution.SolutionLibraryLoaderImpl;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionLocatorImpl;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.core.solution.SolutionManagerImpl;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.core.solution.SolutionResolverImpl;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.resource.ResourceManager;
import dravedor.erp.framework.web.ServiceController;
import dravedor.erp.framework.web.ServiceControllerImpl;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;

/**
 * 服务器管理，负责服务器对象注册、层及其类加载器、数据账套及Web的初始化与销毁
 */
public final class ERPServerManager {

	/** 已初始化的层对象，从根层到当前层 */
	private static final List<Layer> layers = new ArrayList<>();

	private ERPServerManager() {
	}

	public static void registerObjects(ServletContext servletContext) {
		ObjectContainer.registerInstance(LayerLocator.class, new LayerLocatorImpl());
		ObjectContainer.registerInstance(LayerResolver.class, new LayerResolverImpl());
		ObjectContainer.registerInstance(LayerDefinationManager.class, new ERPServerLayerDefinationManager());
		ObjectContainer.registerInstance(ClassLoaderManager.class, new ClassLoaderManagerImpl());
		ObjectContainer.registerInstance(LayerClassLocator.class, new LayerClassLocatorForSolutionsImpl());
		ObjectContainer.registerInstance(SolutionLocator.class, new SolutionLocatorImpl());
		ObjectContainer.registerInstance(SolutionResolver.class, new SolutionResolverImpl());
		ObjectContainer.registerInstance(SolutionDefinitionManager.class, new SolutionDefinitionManagerImpl());
		ObjectContainer.registerInstance(SolutionPluginResolver.class, new SolutionPluginResolverImpl());
		ObjectContainer.registerInstance(SolutionPluginDefinitionManager.class, new SolutionPluginDefinitionManagerImpl());
		ObjectContainer.registerInstance(SolutionExtensionDefinitionManager.class, new SolutionExtensionDefinitionManagerImpl());
		ObjectContainer.registerInstance(SolutionLibraryLoader.class, new SolutionLibraryLoaderImpl());
		ObjectContainer.registerInstance(SolutionManager.class, new SolutionManagerImpl());
		ObjectContainer.registerInstance(SolutionLoaderManager.class, new SolutionLoaderManagerImpl());
		ResourceManager.registerObjects();
		ObjectContainer.registerInstance(ServiceController.class, new ServiceControllerImpl());
	}

	/**
	 * 解析层，建立各层的类加载器并装入层的字节码与JAR，然后创建并初始化各层对象
	 */
	public static void init() {
		LayerDefinationManagerImpl layerDefinationManager = (LayerDefinationManagerImpl) ObjectContainer.getInstance(LayerDefinationManager.class);
		layerDefinationManager.resolveLayers();
		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
		classLoaderManager.initializeLayerClassLoaders();
		for (LayerDefination layerDefination : layerDefinationManager.layers) {
			LayerClassLoader layerClassLoader = classLoaderManager.getLayerClassLoader(layerDefination.getLayerName());
			addLayerRepositories(layerClassLoader, new File(layerDefination.getLayerDir()));
			layers.add(createLayer(layerDefination, layerClassLoader));
		}
		layers.forEach(Layer::registerObjects);
		layers.forEach(Layer::initialize);
	}

	private static void addLayerRepositories(LayerClassLoader layerClassLoader, File layerDir) {
		try {
			File classesDir = new File(layerDir, "layerclasses");
			if (classesDir.isDirectory()) {
				layerClassLoader.addRepository(classesDir.toURI().toURL().toString());
			}
			File[] jars = new File(layerDir, "lib").listFiles(file -> file.isFile() && file.getName().endsWith(".jar"));
			for (File jar : jars == null ? new File[0] : jars) {
				layerClassLoader.addRepository(jar.toURI().toURL().toString());
			}
		} catch (MalformedURLException e) {
			throw new ERPException(String.format("加载层目录%s的字节码失败", layerDir.getAbsolutePath()), e);
		}
	}

	private static Layer createLayer(LayerDefination layerDefination, LayerClassLoader layerClassLoader) {
		Layer layer;
		if (layerDefination.getLayerClass() == null) {
			layer = new SolutionLayer();
		} else {
			try {
				layer = (Layer) layerClassLoader.loadClass(layerDefination.getLayerClass()).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new ERPException(String.format("创建%s层对象失败：%s", layerDefination.getLayerName(), layerDefination.getLayerClass()), e);
			}
		}
		layer.setLayerDefination(layerDefination);
		return layer;
	}

	public static void initializeDataAreas() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static void initializeWeb() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static void destroyWeb() {
		// Web尚未启动时无需销毁
	}

	public static void destroyDataAreas() {
		// 账套尚未启动时无需销毁
	}

	/**
	 * 卸载方案，从当前层到根层依次销毁层对象，然后销毁层类加载器
	 */
	public static void destroy() {
		SolutionLoaderManager solutionLoaderManager = ObjectContainer.getInstance(SolutionLoaderManager.class);
		if (solutionLoaderManager != null) {
			solutionLoaderManager.unloadSolutions();
		}
		Collections.reverse(layers);
		layers.forEach(Layer::destroy);
		layers.clear();
		LayerClassLocator layerClassLocator = ObjectContainer.getInstance(LayerClassLocator.class);
		if (layerClassLocator != null) {
			layerClassLocator.resetAll();
		}
		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
		if (classLoaderManager != null) {
			classLoaderManager.destroyLayerClassLoaders();
		}
	}
}
