package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPlugin;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLibraryLoader;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadingEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.core.GOTModelManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 方案加载管理：解析方案、插件及扩展，在app/plg/ext层类加载器下为其建立类加载器并装入字节码与Jar包，
 * 将方案实体（合并插件增量后）载入GOT模型，创建、注册并初始化方案及插件实例；卸载时反向进行
 */
class SolutionLoaderManagerImpl implements SolutionLoaderManager {

	private static Logger log = Logger.getLogger(SolutionLoaderManagerImpl.class);

	/** 插件实例，以插件名称为键 */
	private final Map<String, SolutionPlugin> solutionPlugins = new HashMap<>();

	@Override
	public synchronized void loadSolutions() {
		SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		solutionDefinitionManager.resolveSolutions();
		solutionPluginDefinitionManager.resolveSolutionPlugins();
		solutionExtensionDefinitionManager.resolveSolutionExtensions();

		List<SolutionDefinition> solutions = solutionDefinitionManager.getSolutions();
		for (SolutionDefinition solution : solutions) {
			String solutionName = solution.getSolutionName();
			ObjectContainer.getInstance(SolutionLibraryLoader.class).loadSolutionJARs(solutionName);
			for (SolutionPluginDefinition plugin : solutionPluginDefinitionManager.getSolutionPlugins(solutionName)) {
				addAppClassLoader("plg", plugin.getName(), new File(plugin.getPluginBinaryDir()));
			}
			SolutionExtensionDefinition extension = solutionExtensionDefinitionManager.getSolutionExtension(solutionName);
			if (extension != null) {
				addAppClassLoader("ext", solutionName, new File(extension.getSolutionExtensionDir(), "binary"));
			}
		}
		// 重新加载GOT模型，载入方案的实体
		reloadModel();

		SolutionManager solutionManager = ObjectContainer.getInstance(SolutionManager.class);
		for (SolutionDefinition solution : solutions) {
			solutionManager.registerObjects(solution.getSolutionName());
			for (SolutionPluginDefinition plugin : solutionPluginDefinitionManager.getSolutionPlugins(solution.getSolutionName())) {
				SolutionPlugin solutionPlugin = newSolutionPlugin(plugin);
				solutionPlugins.put(plugin.getName(), solutionPlugin);
				solutionPlugin.registerObjects();
			}
		}
		for (SolutionDefinition solution : solutions) {
			solutionManager.initialize(solution.getSolutionName());
			for (SolutionPluginDefinition plugin : solutionPluginDefinitionManager.getSolutionPlugins(solution.getSolutionName())) {
				solutionPlugins.get(plugin.getName()).initialize();
			}
			ApplicationEventHelper.publishApplicationEvent(new SolutionLoadedEvent(solution.getSolutionName()));
			log.info(String.format("方案%s加载完成", solution.getSolutionName()));
		}
	}

	/**
	 * 在层类加载器下建立应用类加载器，装入binary/classes及binary/lib下的Jar包
	 */
	private static void addAppClassLoader(String layerName, String appName, File binaryDir) {
		LayerClassLoader layerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(layerName);
		LayerAppClassLoader appClassLoader = new LayerAppClassLoader(layerClassLoader, appName);
		layerClassLoader.addAppClassLoader(appClassLoader);
		ERPServerManager.addRepositories(appClassLoader::addRepository, new File(binaryDir, "classes"), new File(binaryDir, "lib"));
	}

	private static SolutionPlugin newSolutionPlugin(SolutionPluginDefinition plugin) {
		String className = String.format("%s.layers.plg.core.ApplicationPlugin", plugin.getName());
		try {
			LayerAppClassLoader pluginClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("plg").getAppClassLoader(plugin.getName());
			return (SolutionPlugin) pluginClassLoader.loadClass(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ERPException(String.format("构建方案插件%s实例对象%s错误", plugin.getName(), className), e);
		}
	}

	private static void reloadModel() {
		GOTModelManager.destroyModel();
		GOTModelManager.init();
		// 已启动账套的Hibernate映射随模型中的表更新
		for (DataArea dataArea : ObjectContainer.getInstance(DataAreaManager.class).getDataAreas()) {
			DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
			if (sessionFactory != null) {
				sessionFactory.addTableMapping(ObjectContainer.getInstance(GOTManager.class).getTables());
			}
		}
	}

	@Override
	public synchronized void unloadSolution(String solutionName) {
		unload(solutionName);
		ObjectContainer.getInstance(LayerClassLocator.class).resetAll();
		reloadModel();
	}

	@Override
	public synchronized void unloadSolutions() {
		for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions()) {
			unload(solution.getSolutionName());
		}
	}

	/**
	 * 发布方案卸载事件，销毁插件及方案实例，移除其类加载器及定义
	 */
	private void unload(String solutionName) {
		log.info(String.format("卸载方案%s", solutionName));
		ApplicationEventHelper.publishApplicationEvent(new SolutionUnLoadingEvent(solutionName));
		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
		SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		for (SolutionPluginDefinition plugin : solutionPluginDefinitionManager.getSolutionPlugins(solutionName)) {
			SolutionPlugin solutionPlugin = solutionPlugins.remove(plugin.getName());
			if (solutionPlugin != null) {
				solutionPlugin.destroy();
			}
			classLoaderManager.getLayerClassLoader("plg").removeAppClassLoader(plugin.getName());
		}
		ObjectContainer.getInstance(SolutionManager.class).destroy(solutionName);
		classLoaderManager.getLayerClassLoader("ext").removeAppClassLoader(solutionName);
		classLoaderManager.getLayerClassLoader("app").removeAppClassLoader(solutionName);
		ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).removeSolutionExtension(solutionName);
		solutionPluginDefinitionManager.removeSolutionPlugins(solutionName);
		ObjectContainer.getInstance(SolutionDefinitionManager.class).removeSolution(solutionName);
	}
}
