package dravedor.erp.framework.core;

/**
 * 类加载器管理，负责层、方案、插件及扩展的类加载器
 */
public interface ClassLoaderManager {

	void initializeLayerClassLoaders();

	LayerClassLoader getCurrentLayerClassLoader();

	LayerClassLoader getLayerClassLoader(String layerName);

	LayerAppClassLoader getSolutionClassLoader(String solutionName);

	LayerAppClassLoader getSolutionPluginClassLoader(String solutionPluginName);

	LayerAppClassLoader getSolutionExtensionClassLoader(String solutionName);

	void destroyLayerClassLoaders();

	ClassLoader getFrameworkClassLoader();
}
