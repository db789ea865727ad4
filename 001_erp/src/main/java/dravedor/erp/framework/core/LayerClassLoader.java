/*
 * Arranges class loaders in named layers, each holding its own URLs plus a map of per-solution
 * LayerAppClassLoader children. Plain loadClass checks loaded classes first, then the parent (or
 * the framework loader from ClassLoaderManager when there is none), then its own URLs, and finally
 * each child in insertion order. Solution-scoped loads go through loadClassOnSolution, which
 * chains the layers: ext asks plg, plg asks app, and app asks the ent layer's loadClass. Each
 * layer checks its matching child's loaded classes before delegating and searches that child's
 * URLs only after delegation fails. The child map is replaced and never edited, so readers iterate
 * it without locking.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class LayerClassLoader extends URLClassLoader {

	/**
	 * 层级名称，如：ent/plg/app/ext
	 */
	private String layerName;

	/**
	 * 层级应用类加载器
	 */
	private volatile Map<String, LayerAppClassLoader> appClassLoaders = new LinkedHashMap<>();

	private static final Method GET_CLASSLOADING_LOCK_METHOD;

	/**
	 * Package-private, so only this package creates layer loaders.
	 */
	LayerClassLoader(String layerName, final ClassLoader parent) {
		super(new URL[0], parent);
		this.layerName = layerName;
	}
	
	public void addRepository(String repository) {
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
	 * Parent-first: a class defined both above and in a child is taken from above. Only a class
	 * that no ancestor and no own URL defines reaches the child loop.
	 */
	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLockInternal(name)) {
			Class<?> clazz = null;
			// 首先，检查类是否已被当前类加载器加载
			clazz = findLoadedClass(name);

			// 其次，委托父级类加载器加载
			if (clazz == null) {
				try {
					ClassLoader parent = getParent();
					if (parent != null) {
						clazz = parent.loadClass(name);
					} else {
						ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
						ClassLoader frameworkClassLoader = classLoaderManager.getFrameworkClassLoader();
						clazz = frameworkClassLoader.loadClass(name);
					}
				} catch (ClassNotFoundException e) {
				}
			}

			// 然后，由当前类加载器查找类
			if (clazz == null) {
				try {
					clazz = this.findClass(name);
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

			// 最后，由当前类加载器下的应用类加载器加载
			for (LayerAppClassLoader appClassLoader : appClassLoaders.values()) {
				try {
					clazz = appClassLoader.loadClassNonDelegateParent(name, resolve);
					if (clazz != null) {
						return clazz;
					}
				} catch (ClassNotFoundException e) {
					// Ignore
					continue;
				}
			}
			throw new ClassNotFoundException(String.format("%s层类加载器无法加载%s类", layerName, name));
		}
	}
	
	/**
	 * Example for the ext loader of solution S: its loaded classes are checked first. Then plg is
	 * asked with a null plugin name, so it checks every plugin child of S and in turn asks app.
	 * App checks S's child, then ent, then S's URLs. Only then are the plugin URLs searched, and
	 * last the ext child's own URLs.
	 */
	Class<?> loadClassOnSolution(String solutionName, String solutionPluginName, String className, boolean resolve)
			throws ClassNotFoundException {
		// This is the standard ClassLoader lock taken directly, without the reflective fallback
		// used by loadClass.
		synchronized (getClassLoadingLock(className)) {
			Class<?> clazz = null;
			if ("app".equals(layerName)) {// 应用：自己加载
				LayerAppClassLoader solutionClassLoader = getAppClassLoader(solutionName);
				clazz = solutionClassLoader.findLoadedClass2(className);// 首先，检查应用类加载器下的类是否已被加载
			} else if ("plg".equals(layerName)) {// 应用行为插件：自己加载
				// A blank plugin name selects every plugin child whose solution name matches, in
				// registration order; the first that has the class wins.
				if (StringUtils.isBlank(solutionPluginName)) {// 未指定插件时，查找该应用下所有插件类加载器
					List<LayerAppClassLoader> solutionPluginClassLoaders = appClassLoaders.values().stream()
							.filter(appClassLoader -> {
								if (!solutionName.equals(appClassLoader.getSolutionName())) {
									return false;
								}
								return true;
							}).collect(Collectors.toList());
					for (LayerAppClassLoader solutionPluginClassLoader : solutionPluginClassLoaders) {
						clazz = solutionPluginClassLoader.findLoadedClass2(className);// 首先，检查应用类加载器下的类是否已被加载
						if (clazz != null) {
							break;
						}
					}
				} else {
					LayerAppClassLoader pluginClassLoader = getAppClassLoader(solutionPluginName);
					clazz = pluginClassLoader.findLoadedClass2(className);// 首先，检查应用类加载器下的类是否已被加载
				}
			} else if ("ext".equals(layerName)) {// 行为扩展：自己加载
				LayerAppClassLoader extensionClassLoader = getAppClassLoader(solutionName);
				clazz = extensionClassLoader.findLoadedClass2(className);// 首先，检查应用类加载器下的类是否已被加载
			} else {// 其他层：自己加载
				clazz = this.findLoadedClass(className);// 首先，检查类是否已被当前类加载器加载

			}

			// 其次，委托上层类加载器加载
			if (clazz == null) {
				try {
					// Delegation passes resolve false, so only the outermost call resolves the
					// class below.
					if ("app".equals(layerName)) {// 应用：委托上层类加载器（即：ent）加载
						LayerClassLoader entClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
								.getLayerClassLoader("ent");
						clazz = entClassLoader.loadClass(className, false);
					} else if ("plg".equals(layerName)) {// 应用行为插件：委托上层类加载器（即：应用）加载
						LayerClassLoader solutionClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
								.getLayerClassLoader("app");
						clazz = solutionClassLoader.loadClassOnSolution(solutionName, solutionPluginName, className,
								false);
					} else if ("ext".equals(layerName)) {// 行为扩展：委托上层类加载器（即：应用行为插件）加载
						LayerClassLoader pluginClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
								.getLayerClassLoader("plg");
						clazz = pluginClassLoader.loadClassOnSolution(solutionName, solutionPluginName, className, false);
					} else {// 其他层：委托父级类加载器或框架类加载器加载
						// Other layers, such as ent, delegate the same way as plain loadClass.
						ClassLoader parent = getParent();
						if (parent != null) {
							clazz = parent.loadClass(className);
						} else {
							ClassLoaderManager classLoaderManager = ObjectContainer
									.getInstance(ClassLoaderManager.class);
							ClassLoader frameworkClassLoader = classLoaderManager.getFrameworkClassLoader();
							clazz = frameworkClassLoader.loadClass(className);
						}
					}
				} catch (ClassNotFoundException e) {
					// Ignore
				}
			}

			// 最后，由本层级类加载器查找类
			if (clazz == null) {
				try {
					if ("app".equals(layerName)) {// 应用：加载本层级类
						LayerAppClassLoader solutionClassLoader = getAppClassLoader(solutionName);
						clazz = solutionClassLoader.findClass(className);
					} else if ("plg".equals(layerName)) {// 应用行为插件：加载本层级类
						if (StringUtils.isBlank(solutionPluginName)) {
							// Each child's miss is swallowed so the next plugin child of the
							// solution is tried; if none has the class, clazz stays null.
							List<LayerAppClassLoader> solutionPluginClassLoaders = appClassLoaders.values().stream()
									.filter(appClassLoader -> {
										if (!solutionName.equals(appClassLoader.getSolutionName())) {
											return false;
										}
										return true;
									}).collect(Collectors.toList());
							for (LayerAppClassLoader solutionPluginClassLoader : solutionPluginClassLoaders) {
								try {
									clazz = solutionPluginClassLoader.findClass(className);
									if (clazz != null) {
										break;
									}
								} catch (ClassNotFoundException e) {
									// Ignore
								}
							}
						} else {
							LayerAppClassLoader pluginClassLoader = getAppClassLoader(solutionPluginName);
							clazz = pluginClassLoader.findClass(className);
						}
					} else if ("ext".equals(layerName)) {// 行为扩展：加载本层级类
						LayerAppClassLoader extensionClassLoader = getAppClassLoader(solutionName);
						clazz = extensionClassLoader.findClass(className);
					} else {// 其他层：加载本层级类
						clazz = this.findClass(className);
					}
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

		}
		// Reached only when every step missed.
		throw new ClassNotFoundException(className);
	}

	/**
	 * Any exception other than ClassNotFoundException from the URL search is wrapped in one, with
	 * the original as cause, so callers' catch blocks treat it as a miss.
	 */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		try {
			return super.findClass(name);
		} catch (final ClassNotFoundException cnfe) {
			throw cnfe;
		} catch (Exception e) {
			throw new ClassNotFoundException(name, e);
		}
	}

	/**
	 * Children come first, in insertion order, and this loader's own URLs are consulted only when
	 * no child has the resource.
	 */
	@Override
	public URL findResource(final String name) {
		for (LayerAppClassLoader appClassLoader : appClassLoaders.values()) {
			URL url = appClassLoader.findResource(name);
			if (url != null) {
				return url;
			}
		}
		return super.findResource(name);
	}

	/**
	 * Gathers every match into one list, all children's results before this loader's own;
	 * duplicates are kept.
	 */
	@Override
	public Enumeration<URL> findResources(final String name) throws IOException {
		List<URL> resourceUrlList = new ArrayList<>();

		for (LayerAppClassLoader appClassLoader : appClassLoaders.values()) {
			Enumeration<URL> resources = appClassLoader.findResources(name);
			while (resources.hasMoreElements()) {
				URL url = resources.nextElement();
				resourceUrlList.add(url);
			}
		}

		Enumeration<URL> resources = super.findResources(name);
		while (resources.hasMoreElements()) {
			URL url = resources.nextElement();
			resourceUrlList.add(url);
		}

		return Collections.enumeration(resourceUrlList);
	}

	/**
	 * A duplicate key fails with an ERPException. Two plugins of one solution can coexist because
	 * they are keyed by plugin name.
	 */
	public synchronized void addAppClassLoader(LayerAppClassLoader appClassLoader) {
		if (appClassLoaders.containsKey(appClassLoader.getAppName())) {
			throw new ERPException(
					String.format("层【%s】应用【%s】类加载器已存在，不允许重复创建", layerName, appClassLoader.getAppName()));
		}
		// 写时复制，加载类时无锁遍历
		Map<String, LayerAppClassLoader> newAppClassLoaders = new LinkedHashMap<>(appClassLoaders);
		newAppClassLoaders.put(appClassLoader.getAppName(), appClassLoader);
		appClassLoaders = newAppClassLoaders;
	}

	/**
	 * Reads the current snapshot and returns null when nothing is registered under that key.
	 */
	public LayerAppClassLoader getAppClassLoader(final String appId) {
		return appClassLoaders.get(appId);
	}

	/**
	 * Returns the removed loader, or null with the map left as it is when the key is absent.
	 */
	public synchronized LayerAppClassLoader removeAppClassLoader(final String appId) {
		if (appClassLoaders.containsKey(appId)) {
			Map<String, LayerAppClassLoader> newAppClassLoaders = new LinkedHashMap<>(appClassLoaders);
			LayerAppClassLoader appClassLoader = newAppClassLoaders.remove(appId);
			appClassLoaders = newAppClassLoaders;
			return appClassLoader;
		}
		return null;
	}

	/**
	 * Falls back to locking the whole loader when the reflected per-name lock is unavailable or
	 * its call throws.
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

	public String getLayerName() {
		return layerName;
	}

	@Override
	public String toString() {
		return "LayerClassLoader [layerName=" + layerName + ", appClassLoaders=" + appClassLoaders + "]" + "@"
				+ Integer.toHexString(hashCode());
	}

	static {
		// As in LayerAppClassLoader: any failure while registering or looking up
		// getClassLoadingLock leaves the field null.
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
