package dravedor.erp.framework.util;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

/**
 * 类加载工具，按当前层及方案获取类加载器和加载类
 */
public final class ClassUtils {

	private ClassUtils() {
	}

	/**
	 * 通过当前层的类加载器加载类
	 */
	public static Class<?> loadClass(String className) throws ClassNotFoundException {
		return getCurrentLayerClassLoader().loadClass(className);
	}

	/**
	 * 当前层（层链的最上层）的类加载器
	 */
	public static LayerClassLoader getCurrentLayerClassLoader() {
		String currentLayerName = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
		return getLayerClassLoader(currentLayerName);
	}

	public static LayerAppClassLoader getSolutionClassLoader(String solutionName) {
		return getLayerClassLoader("app").getAppClassLoader(solutionName);
	}

	public static LayerAppClassLoader getSolutionPluginClassLoader(String solutionPluginName) {
		return getLayerClassLoader("plg").getAppClassLoader(solutionPluginName);
	}

	public static LayerAppClassLoader getSolutionExtensionClassLoader(String solutionName) {
		return getLayerClassLoader("ext").getAppClassLoader(solutionName);
	}

	private static LayerClassLoader getLayerClassLoader(String layerName) {
		return ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(layerName);
	}
}
