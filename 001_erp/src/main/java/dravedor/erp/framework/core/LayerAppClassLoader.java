/*
 * Builds a class loader for one solution, plugin or extension that sits under an app, plg or ext
 * layer loader and owns that unit's URLs. Its own loadClass never searches by itself. It passes
 * each request to the parent layer's loadClassOnSolution with its solution and plugin names. The
 * layer loader then calls back into findLoadedClass2, findClass and loadClassNonDelegateParent to
 * search this loader at the right step. The names are fixed at construction, and URLs are added
 * afterwards through addRepository.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Objects;

/**
 * 层类加载器（app/plg/ext）下的应用级类加载器，类加载委托给所属层类加载器
 */
public class LayerAppClassLoader extends URLClassLoader {
	/**
	 * 层类加载器名称。
	 * 
	 * 取值：
	 * app/plg/ext
	 */
	protected final String layerName;

	/**
	 * 对应应用名称
	 */
	protected final String solutionName;
	
	/**
	 * 对应应用插件名称。plg层为插件名称，其他层为空
	 */
	protected final String solutionPluginName;
	
	/**
	 * Holds the reflected ClassLoader.getClassLoadingLock, or null when the static initializer
	 * could not obtain it.
	 */
	private static final Method GET_CLASSLOADING_LOCK_METHOD;

	/**
	 * appName is the definition key for this layer's manager; for plg, solutionName is taken from
	 * the plugin definition so that layer lookups can find the owning solution. A missing
	 * definition fails with a NullPointerException carrying the message, and any other layer, such
	 * as ent, is rejected with an ERPException.
	 */
	public LayerAppClassLoader(LayerClassLoader layerClassLoader, String appName) {
		super(new URL[0], layerClassLoader);
		layerName = layerClassLoader.getLayerName();		
		if ("app".equals(layerName)) {// 系统应用
			SolutionDefinitionManager solutionDefinitionManager = ObjectContainer
					.getInstance(SolutionDefinitionManager.class);
			SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(appName);
			Objects.requireNonNull(solutionDefinition, String.format("应用【%s】定义未找到，无法构造对应类加载器", appName));
			solutionName = solutionDefinition.getSolutionName();
			solutionPluginName = null;// 不存在
		} else if ("plg".equals(layerName)) {// 应用行为插件
			SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer
					.getInstance(SolutionPluginDefinitionManager.class);
			SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager
					.getSolutionPlugin(appName);
			Objects.requireNonNull(solutionPluginDefinition, String.format("应用插件【%s】定义未找到，无法构造对应类加载器", appName));
			solutionName = solutionPluginDefinition.getSolutionName();
			solutionPluginName = solutionPluginDefinition.getName();
		} else if ("ext".equals(layerName)) {// 应用行为扩展
			SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(
					SolutionExtensionDefinitionManager.class);
			SolutionExtensionDefinition solutionExtensionDefinition = solutionExtensionDefinitionManager
					.getSolutionExtension(appName);
			Objects.requireNonNull(solutionExtensionDefinition, String.format("应用扩展【%s】定义未找到，无法构造对应类加载器", appName));
			solutionName = solutionExtensionDefinition.getSolutionName();
			solutionPluginName = null;
		} else {
			throw new ERPException(String.format("%s层不支持%s类加载器", layerName, this.getClass().getName()));
		}
	}

	/**
	 * The string must be an absolute URL; a malformed one is rethrown as an
	 * IllegalArgumentException with the MalformedURLException as its cause.
	 */
	public final void addRepository(String repository) {
		try {
			URL url = new URL(repository);
			super.addURL(url);
		} catch (MalformedURLException e) {
			IllegalArgumentException iae = new IllegalArgumentException("Invalid repository: " + repository);
			iae.initCause(e);
			throw iae;
		}
	}

	/**
	 * The layer loader decides the whole lookup order, so a class already defined here is found
	 * through its findLoadedClass2 check and not by a check in this method.
	 */
	@Override
	protected final Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLockInternal(name)) {
			LayerClassLoader layerClassLoader = (LayerClassLoader) this.getParent();
			return layerClassLoader.loadClassOnSolution(solutionName, solutionPluginName, name, resolve);
		}
	}

	/**
	 * Searches only classes already defined here and this loader's own URLs, never the parent;
	 * LayerClassLoader.loadClass uses it as its last resort. A miss ends in
	 * ClassNotFoundException, never null.
	 */
	final Class<?> loadClassNonDelegateParent(String name, boolean resolve) throws ClassNotFoundException {
		Class<?> clazz = null;

		// (1) Check if the class has been previously loaded
		clazz = findLoadedClass(name);

		// (2) Call findClass to find the class
		if (clazz == null) {
			try {
				clazz = findClass(name);
			} catch (ClassNotFoundException e) {
				// Ignore
			}
		}
		if (clazz != null) {
			if (resolve) {
				resolveClass(clazz);
			}
			return clazz;
		}

		throw new ClassNotFoundException(name);

	}

	public final String getLayerName() {
		return layerName;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getSolutionPluginName() {
		return solutionPluginName;
	}

	/**
	 * @return 请使用替代方法getSolutionName/getSolutionPluginName
	 */
	@Deprecated
	public final String getAppName() {
		// For plg this is the plugin name, which is also the key that
		// LayerClassLoader.addAppClassLoader stores plugin loaders under.
		if ("app".equals(layerName) || "ext".equals(layerName)) {// 系统应用
			return solutionName;
		} else {// 应用行为插件
			return solutionPluginName;
		}
	}

	/**
	 * ClassLoader's protected findLoadedClass and resolveClass cannot be called on another loader
	 * from outside java.lang, so these package-private wrappers expose them to LayerClassLoader.
	 */
	Class<?> findLoadedClass2(String name) {
		return findLoadedClass(name);
	}

	/**
	 * Redeclared so that LayerClassLoader, in the same package, can call it on this instance.
	 */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		return super.findClass(name);
	}

	void resolveClass2(Class<?> c) {
		resolveClass(c);
	}

	/**
	 * Uses the per-name lock when the reflected method exists; if the method is null or the call
	 * throws, the whole loader becomes the lock.
	 */
	private Object getClassLoadingLockInternal(String className) {
		if (GET_CLASSLOADING_LOCK_METHOD != null) {
			try {
				return GET_CLASSLOADING_LOCK_METHOD.invoke(this, className);
			} catch (Exception e) {
				return this;
			}
		} else {
			return this;
		}
	}

	@Override
	public String toString() {
		return "LayerAppClassLoader [appName=" + solutionName + "]" + "@" + Integer.toHexString(hashCode());
	}

	static {
		// Tries to register as parallel capable and to fetch getClassLoadingLock by reflection;
		// any exception is swallowed and leaves the field null.
		Method getClassLoadingLockMethod = null;
		try {
			final Method registerParallel = ClassLoader.class.getDeclaredMethod("registerAsParallelCapable");
			AccessController.doPrivileged(new PrivilegedAction<Void>() {
				@Override
				public Void run() {
					registerParallel.setAccessible(true);
					return null;
				}
			});
			registerParallel.invoke(null);
			getClassLoadingLockMethod = ClassLoader.class.getDeclaredMethod("getClassLoadingLock", String.class);
		} catch (Exception e) {
			// Ignore
		}
		GET_CLASSLOADING_LOCK_METHOD = getClassLoadingLockMethod;
	}
}
