package dravedor.erp.framework.util;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;

/**
 * 类加载工具，按当前层及方案获取类加载器和加载类
 */
public final class ClassUtils {

	private ClassUtils() {
	}

	public static Class<?> loadClass(String className) throws ClassNotFoundException {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static LayerClassLoader getCurrentLayerClassLoader() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static LayerAppClassLoader getSolutionClassLoader(String solutionName) {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static LayerAppClassLoader getSolutionPluginClassLoader(String solutionPluginName) {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static LayerAppClassLoader getSolutionExtensionClassLoader(String solutionName) {
		throw new UnsupportedOperationException("尚未实现");
	}
}
