/*
 * Lists, describes and runs job classes that extend DravedorJob, and also compiles and runs job
 * source code at runtime. Listing scans the jobs packages of every layer reachable from the
 * current layer and turns each visible job class into a short job name. jobDeclaration and execute
 * map such a name back to a fully qualified class name and load that class by reflection. Dynamic
 * job code is checked with the Eclipse JDT parser, compiled by a GroovyClassLoader chosen for the
 * application, plugin, extension or layer its package names, and cached by the MD5 of its trimmed
 * text. Both caches are shared with a solution-unloading listener, which drops a solution's
 * loaders and the classes they compiled so later calls recompile against fresh loaders.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.SolutionUnLoadingEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.job.DravedorJob;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.util.ClassUtils;

/**
 * Keeps no per-job state beyond the two caches below; job methods are always invoked on instances
 * created by reflection for that call.
 */
public class JobServiceImpl implements JobService {

	private Logger log = Logger.getLogger(JobServiceImpl.class);

	// 动态job的GroovyClassLoader缓存
	private Map<String, GroovyClassLoader> groovyClassLoaders = new ConcurrentHashMap<String, GroovyClassLoader>();

	// 动态job的class缓存
	private Map<String, Class<?>> classCache = new ConcurrentHashMap<String, Class<?>>();

	/**
	 * Registers a listener that evicts the dynamic-job state of a solution being unloaded. It uses
	 * the key formats built in loadDynamicJobClass: "ext#<solution>", "plg#<solution>#<plugin>"
	 * and "app#<solution>". Loaders for plain layers, keyed by the bare layer name, are not
	 * touched here.
	 */
	public JobServiceImpl() {
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<SolutionUnLoadingEvent>() {

			@Override
			public void onApplicationEvent(SolutionUnLoadingEvent event) {
				// 当卸载应用时，销毁动态功能代码
				String solutionName = event.getSolutinName();

				// The extension scope is cleared first, then every plugin of the solution, then
				// the application itself. Each step is skipped when its definition is missing or
				// when no loader was ever created for that scope.
				SolutionExtensionDefinition extensionDefinition = ObjectContainer
						.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
				if (extensionDefinition != null) {
					String cacheKey = String.format("%s#%s", "ext", solutionName);
					if (groovyClassLoaders.containsKey(cacheKey)) {
						GroovyClassLoader groovyClassLoader = groovyClassLoaders.get(cacheKey);
						Iterator<Map.Entry<String, Class<?>>> iterator = classCache.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, Class<?>> entry = iterator.next();
							// GroovyClassLoader.parseClass defines each class through a
							// per-compilation inner loader whose parent is the GroovyClassLoader,
							// so comparing the parent finds the classes this scope compiled.
							// Removal goes through the iterator so the walk over the map view
							// stays valid.
							if (entry.getValue().getClassLoader().getParent() == groovyClassLoader) {
								iterator.remove();
							}
						}
						// With the loader gone, the next dynamic job for this scope gets a new
						// GroovyClassLoader built on the scope's current class loader.
						groovyClassLoaders.remove(cacheKey);
					}
				}

				List<SolutionPluginDefinition> pluginDefinitions = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
				if (pluginDefinitions != null && !pluginDefinitions.isEmpty()) {
					for (SolutionPluginDefinition solutionPluginDefinition : pluginDefinitions) {
						// This key matches the plugin key built in loadDynamicJobClass, so each
						// plugin's loader is found and cleared on its own.
						String cacheKey = String.format("%s#%s#%s", "plg",
								solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName());
						if (groovyClassLoaders.containsKey(cacheKey)) {
							GroovyClassLoader groovyClassLoader = groovyClassLoaders.get(cacheKey);
							Iterator<Map.Entry<String, Class<?>>> iterator = classCache.entrySet().iterator();
							while (iterator.hasNext()) {
								Map.Entry<String, Class<?>> entry = iterator.next();
								if (entry.getValue().getClassLoader().getParent() == groovyClassLoader) {
									iterator.remove();
								}
							}
							groovyClassLoaders.remove(cacheKey);
						}
					}
				}

				// The application scope is cleared last, using the same parent-loader test as the
				// extension and plugin scopes.
				SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
						.getSolution(solutionName);
				if (solutionDefinition != null) {
					String cacheKey = String.format("%s#%s", "app", solutionDefinition.getSolutionName());
					if (groovyClassLoaders.containsKey(cacheKey)) {
						GroovyClassLoader groovyClassLoader = groovyClassLoaders.get(cacheKey);
						Iterator<Map.Entry<String, Class<?>>> iterator = classCache.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, Class<?>> entry = iterator.next();
							if (entry.getValue().getClassLoader().getParent() == groovyClassLoader) {
								iterator.remove();
							}
						}
						groovyClassLoaders.remove(cacheKey);
						return;
					}
				}
			}
		});
	}

	@Override
	public List<Map<String, String>> jobs() {
		try {
			// An empty set means no layer on the chain contributes a jobs package, so nothing is
			// scanned.
			Set<String> basePackages = getJobBasePackage();
			if (basePackages.isEmpty()) {
				return Collections.EMPTY_LIST;
			}
			List<Map<String, String>> jobs = new ArrayList<>();
			for (String basePackage : basePackages) {
				// 取得基本包中的class资源文件列表
				String packageSearchPath = "classpath*:"
						+ ClassUtils.convertClassNameToResourcePath(basePackage) + "/*.class";
				PathMatchingResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver(
						Thread.currentThread().getContextClassLoader());
				Resource[] resources = patternResolver.getResources(packageSearchPath);
				// 获取元数据读取工厂
				SimpleMetadataReaderFactory metadataReaderFactory = new SimpleMetadataReaderFactory(patternResolver);

				// 循环每个class资源
				for (Resource resource : resources) {
					// 如果资源可以通过元数据查询
					if (resource.isReadable()) {
						// Reads the class name from bytecode metadata without loading the class,
						// so only the load below can fail here.
						MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
						String className = metadataReader.getClassMetadata().getClassName();
						Class<?> clazz = null;
						try {
							// The class is loaded through the current layer's class loader rather
							// than the resolver's loader. A failure is logged and that resource is
							// skipped, so one bad class does not abort the whole listing.
							clazz = dravedor.erp.framework.util.ClassUtils.getCurrentLayerClassLoader()
									.loadClass(className);
						} catch (Exception e) {
							log.warn(String.format("加载Job【%s】异常", className), e);
							continue;
						}
						// 判断对象是否为DravedorJob
						if (clazz != null && DravedorJob.class.isAssignableFrom(clazz)) {
							try {
								Object obj = null;
								try {
									// A job needs a public no-argument constructor; without one it
									// is logged and left out of the list.
									Constructor<?> constructor = clazz.getConstructor();
									obj = constructor.newInstance();
								} catch (NoSuchMethodException e) {
									log.warn(String.format("Job【%s】缺少无参构造函数，实例构造失败", clazz.getName()), e);
								}

								if (obj != null) {

									// visible() and jobDescription() are called reflectively on
									// this throwaway instance, and jobs whose visible() returns
									// false are hidden from the list.
									boolean visible = (Boolean) clazz.getMethod("visible").invoke(obj);
									if (visible) {
										Map<String, String> jobInfo = new HashMap<>();
										// 取得Job服务名称

										String jobClassFullName = clazz.getName();

										// Every scanned package contains .layers., so the prefix
										// and the layer name can be cut around it. Example:
										// acme.crm.layers.app.jobs.Sync gives prefix acme.crm and
										// layer app, so the job name is acme.crm.app.Sync.
										// dravedor.erp.layers.sales.jobs.Foo gives layer sales,
										// and because the built-in prefix is dropped, the job name
										// is sales.Foo.
										String packagePrefix = jobClassFullName.substring(0,
												jobClassFullName.indexOf(".layers."));
										String layerName = jobClassFullName.substring(
												packagePrefix.length() + ".layers.".length(),
												jobClassFullName.indexOf(".",
														packagePrefix.length() + ".layers.".length()));
										String jobName;
										if (jobClassFullName.startsWith("dravedor.erp.layers.")) {
											jobName = layerName + "." + clazz.getSimpleName();
										} else {
											jobName = packagePrefix + "." + layerName + "." + clazz.getSimpleName();
										}

										jobInfo.put("jobName", jobName);

										// Job服务描述
										jobInfo.put("jobDescription",
												(String) clazz.getMethod("jobDescription").invoke(obj));

										jobs.add(jobInfo);
									}
								}
							} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								log.warn(String.format("获取Job信息错误：%s", clazz.getSimpleName()), e);
							}
						}
					}
				}
			}
			// Orders names by segment count first, so two-part built-in names such as sales.Foo
			// come before four-part solution names such as acme.crm.app.Sync. Names with the same
			// count are then sorted alphabetically.
			Collections.sort(jobs, new Comparator<Map<String, String>>() {

				@Override
				public int compare(Map<String, String> o1, Map<String, String> o2) {
					String jobName1 = o1.get("jobName");
					String jobName2 = o2.get("jobName");
					if (jobName1.split("\\.").length != jobName2.split("\\.").length) {
						return jobName1.split("\\.").length - jobName2.split("\\.").length;
					}

					return jobName1.compareTo(jobName2);
				}
			});
			return jobs;
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, "获取Job列表失败", e);
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, "获取Job列表失败", e);
		}
	}

	@Override
	public Map<String, Object> jobDeclaration(String jobName) {
		// Reverses the naming done in jobs(): two segments mean a built-in layer, and otherwise
		// everything before the last two segments is the solution namespace. Example: in
		// acme.crm.app.Sync the second-to-last dot sits before app, so the namespace is acme.crm
		// and the class is acme.crm.layers.app.jobs.Sync. sales.Foo becomes
		// dravedor.erp.layers.sales.jobs.Foo.
		String[] segments = jobName.split("\\.");
		String jobClassName;
		if (segments.length == 2) {
			jobClassName = String.format("%s%s.jobs.%s", "dravedor.erp.layers.", segments[0], segments[1]);
		} else {
			// 应用存在，需要在应用中寻找该Job类
			String solutionName = jobName.substring(0, jobName.lastIndexOf(".", jobName.lastIndexOf(".") - 1));
			jobClassName = String.format("%s.layers.%s.jobs.%s", solutionName, segments[segments.length - 2],
					segments[segments.length - 1]);
		}
		// Loads the class through the thread context class loader, unlike the listing, which uses
		// the current layer loader. The first execute method found decides the result; if the
		// class is missing or has no such method, an empty map is returned.
		try {
			// 加载对象
			Class<?> cls = Thread.currentThread().getContextClassLoader().loadClass(jobClassName);
			// 遍历所有方法
			for (Method m : cls.getMethods()) {
				if (Modifier.isPublic(m.getModifiers())) {
					if (m.getName().equals("execute")) {
						Map<String, Object> map = new HashMap<>();
						// 提取方法标记
						fetchDescription(cls, map);
						// paramType is null for no parameters and String for a single String
						// parameter. Any other single parameter gives clipboard when the job's
						// paramClipboard() returns true and unsupported otherwise. Two or more
						// parameters always give unsupported.
						Class[] clsParams = m.getParameterTypes();
						if (clsParams == null || clsParams.length == 0) {
							map.put("paramType", null);
						} else if (clsParams.length == 1) {
							Class<?> clsParam = clsParams[0];
							if (clsParam.equals(String.class)) {
								map.put("paramType", "String");
							} else {
								boolean clipboard = false;
								try {
									// A separate instance is created just to ask paramClipboard().
									// If instantiation fails, the flag stays false and the
									// parameter type is reported as unsupported.
									DravedorJob jobInstance = (DravedorJob) cls.newInstance();
									clipboard = jobInstance.paramClipboard();
								} catch (InstantiationException | IllegalAccessException e) {
									// ignore
								}
								if (clipboard) {
									map.put("paramType", "clipboard");
								} else {
									map.put("paramType", "unsupported");
								}
							}
						} else {
							map.put("paramType", "unsupported");
						}
						// A void method is reported as the literal void; any other return type is
						// reported by its simple name, for example Map for java.util.Map.
						Class<?> returnType = m.getReturnType();
						if (returnType.equals(void.class)) {
							map.put("returnType", "void");
						} else {
							map.put("returnType", returnType.getSimpleName());
						}
						return map;
					}
				}
			}
		} catch (ClassNotFoundException e) {
			log.warn("获取Job信息异常:" + jobName, e);
		}
		return Collections.emptyMap();
	}

	/**
	 * Copies four descriptive values from a new instance into the map, each stored under its
	 * method name. Any failure stops the copying silently, so the map may hold only the values
	 * read before it.
	 */
	private void fetchDescription(Class<?> cls, Map<String, Object> map) {
		try {
			Object obj = cls.newInstance();

			String methodName = "jobDescription";
			Method method = cls.getMethod(methodName);
			map.put(methodName, method.invoke(obj));

			methodName = "paramDescription";
			method = cls.getMethod(methodName);
			map.put(methodName, method.invoke(obj));

			methodName = "returnDescription";
			method = cls.getMethod(methodName);
			map.put(methodName, method.invoke(obj));

			methodName = "paramClipboard";
			method = cls.getMethod(methodName);
			map.put(methodName, method.invoke(obj));
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	public Object execute(String jobName, String argType, Object argValue) {
		// Uses the same name-to-class mapping as jobDeclaration, but an unknown class becomes an
		// ERPException naming that class instead of an empty result.
		String[] segments = jobName.split("\\.");
		String jobClassName;
		if (segments.length == 2) {
			jobClassName = String.format("%s%s.jobs.%s", "dravedor.erp.layers.", segments[0], segments[1]);
		} else {
			// 应用存在，需要在应用中寻找该Job类
			String solutionName = jobName.substring(0, jobName.lastIndexOf(".", jobName.lastIndexOf(".") - 1));
			jobClassName = String.format("%s.layers.%s.jobs.%s", solutionName, segments[segments.length - 2],
					segments[segments.length - 1]);
		}
		Class<?> jobClass;
		try {
			jobClass = Thread.currentThread().getContextClassLoader().loadClass(jobClassName);
		} catch (ClassNotFoundException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("JobClass不存在：%s", jobClassName), e);
		}
		return doExecute(jobClass, argType, argValue);

	}

	/**
	 * A null argType calls the no-argument execute. String, Map and List select the execute that
	 * takes that parameter type and pass argValue to it. Each call runs on a fresh newInstance, so
	 * jobs keep no state between executions.
	 */
	private Object doExecute(Class<?> jobClass, String argType, Object argValue) {
		try {
			Class<?> clsArgType = null;
			if (argType == null) {
				// job无参数
				Method method = jobClass.getMethod("execute");
				return method.invoke(jobClass.newInstance());
			} else {
				if ("String".equals(argType)) {
					clsArgType = String.class;
				} else if ("Map".equals(argType)) {
					clsArgType = Map.class;
				} else if ("List".equals(argType)) {
					clsArgType = List.class;
				}

				Method method = jobClass.getMethod("execute", clsArgType);
				return method.invoke(jobClass.newInstance(), argValue);
			}
		} catch (Exception e) {
			// An ERPException thrown by the job arrives wrapped in InvocationTargetException and
			// is rethrown unwrapped, so callers see the job's own error. Other job exceptions are
			// wrapped as ERROR, and reflection failures are wrapped with a message that carries
			// the cause text.
			if (e instanceof ERPException) {
				throw (ERPException) e;
			} else if (e instanceof InvocationTargetException) {
				if (((InvocationTargetException) e).getTargetException() instanceof ERPException) {
					throw (ERPException) ((InvocationTargetException) e).getTargetException();
				} else {
					throw new ERPException(ERPExceptionType.ERROR, e);
				}
			} else {
				throw new ERPException(ERPExceptionType.ERROR, "调用远程方法出错: " + e.getMessage(), e);
			}
		}
	}

	private Set<String> getJobBasePackage() {
		// Walks from the current layer down the lowerLayer chain, collecting the jobs package of
		// each layer that qualifies. The set drops duplicates if the same package is produced more
		// than once.
		Set<String> basePackages = new HashSet<String>();
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerDefinationManager.getCurrentLayer();
		while (true) {
			if ("app".equals(layer.getLayerName())) {
				List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class)
						.getSolutions();

				for (SolutionDefinition solutionDefinition : solutions) {
					// Only solutions in Source deployment mode contribute a package. Example:
					// solution acme.crm yields acme.crm.layers.app.jobs.
					if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
						String solutionName = solutionDefinition.getSolutionName();
						String basePackage = String.format("%s.layers.%s.jobs", solutionName, "app");
						basePackages.add(basePackage);
					}
				}
			} else if ("ext".equals(layer.getLayerName())) {
				List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer
						.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
				for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
					// When the current layer is ext, every extension is included whatever its
					// mode; on any other current layer, only Source extensions are included.
					if ("ext".equals(layerDefinationManager.getCurrentLayer().getLayerName())
							|| solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
						String solutionName = solutionExtensionDefinition.getSolutionDefinition().getSolutionName();
						String basePackage = String.format("%s.layers.%s.jobs", solutionName, "ext");
						basePackages.add(basePackage);
					}
				}
			} else if ("plg".equals(layer.getLayerName())) {
				List<SolutionPluginDefinition> solutionPlugins = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
				for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
					if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
						// Plugin packages are rooted at the plugin name, not the solution name.
						String solutionPluginName = solutionPluginDefinition.getName();
						String basePackage = String.format("%s.layers.%s.jobs", solutionPluginName, "plg");
						basePackages.add(basePackage);
					}
				}
			} else if ("ent".equals(layer.getLayerName())
					|| layer.getDeploymentMode() == LayerDeploymentMode.Source) {
				// The ent layer is always scanned, while other built-in layers are scanned only
				// when deployed as Source. Example: layer sales gives
				// dravedor.erp.layers.sales.jobs.
				String basePackage = "dravedor.erp.layers." + layer.getLayerName() + ".jobs";
				basePackages.add(basePackage);
			}

			// The loop stops only when it reaches this sentinel lower-layer name.
			if (layer.getLowerLayer().equals("Dravedor_ERP_No_More_Layer")) {
				break;
			}

			layer = layerDefinationManager.getLayer(layer.getLowerLayer());
		}
		return basePackages;
	}

	@Override
	public Object executeDynamicJob(String jobCode) {
		// Each call compiles the code or reuses its cached class, then runs the no-argument
		// execute on a new instance.
		Class<?> jobClass = loadDynamicJobClass(jobCode);
		return doExecute(jobClass, null, null);
	}

	/**
	 * Synchronized so the cache check, the loader creation and the compilation happen as one step,
	 * and two threads submitting the same code get the same Class.
	 */
	private synchronized Class<?> loadDynamicJobClass(String jobCode) {
		// 第一步：判断是否语法是否正确,是否继承DravedorJob，是否实现execute()方法
		if (StringUtils.isBlank(jobCode)) {
			throw new ERPException("动态Job代码不允许为空");
		}

		// The key is the MD5 hex of the trimmed code, so sources that differ only in leading or
		// trailing whitespace share one compiled class. Any other edit compiles a new class.
		String codeDigest = DigestUtils.md5Hex(jobCode.trim());
		if (classCache.containsKey(codeDigest)) {
			return classCache.get(codeDigest);
		}

		// 判断Job代码包名是否正确
		String jobClassName;
		try {
			// The JDT parser is used here only to read the package name and the top-level type
			// names; compilation happens later in Groovy. Exactly one top-level type is accepted.
			ASTParser parser = ASTParser.newParser(AST.JLS8);
			parser.setKind(ASTParser.K_COMPILATION_UNIT);
			parser.setSource(jobCode.toCharArray());
			parser.setResolveBindings(true);
			CompilationUnit compilationUnit = (CompilationUnit) parser.createAST(null);
			List<TypeDeclaration> typeDeclarations = compilationUnit.types();
			if (typeDeclarations == null || typeDeclarations.isEmpty()) {
				throw new ERPException("Job代码未找打类型定义");
			}
			if (typeDeclarations.size() > 1) {
				throw new ERPException("Job代码错误，仅支持一个Class定义");
			}
			TypeDeclaration typeDeclaration = typeDeclarations.get(0);
			/**
			 * 包名 + 类名 总体格式为：
			 * 
			 * $(namespace).layers.$(layerName).jobs.$(job)
			 */

			String packageName = compilationUnit.getPackage() != null
					? compilationUnit.getPackage().getName().getFullyQualifiedName() : "";
			// Without a package, the class name is just the type name, which the pattern below
			// rejects because it lacks .layers. and .jobs.
			if (StringUtils.isBlank(packageName)) {
				jobClassName = typeDeclaration.getName().getFullyQualifiedName();
			} else {
				jobClassName = packageName + "." + typeDeclaration.getName().getFullyQualifiedName();
			}

			// Accepts names shaped namespace.layers.<layer>.jobs.<Class>, where the namespace does
			// not start with a digit. Example: acme.crm.layers.app.jobs.Cleanup passes, while
			// acme.crm.jobs.Cleanup and acme.layers.app.jobs.sub.Cleanup fail.
			if (!jobClassName.matches("^(?!\\d)[a-zA-Z\\d_$]+(\\.[a-zA-Z\\d_$]+)*\\.layers\\.[a-zA-Z\\d]+\\.jobs\\.[a-zA-Z\\d_]+$")) {
				// 非分层包文件：不允许
				throw new ERPException("Job代码错误，仅支持jobs包文件");
			}

		} catch (Throwable e) {
			// Catching Throwable turns parser failures of any kind, including Errors, into a
			// format ERPException. The validation errors raised above pass through unchanged.
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			throw new ERPException(ERPExceptionType.ERROR, "Job代码格式错误", e);
		}

		// 解析命名空间和所属层
		String namespace = jobClassName.substring(0, jobClassName.indexOf(".layers."));

		String hostingLayer = jobClassName.substring(
				namespace.length() + ".layers.".length(),
				jobClassName.indexOf(".", namespace.length() + ".layers.".length()));
		

		// One GroovyClassLoader per scope is created on first use and cached. Its parent is that
		// scope's class loader, so dynamic code can reference the classes of the application,
		// plugin, extension or layer it belongs to. The app, ext and plg keys are the ones the
		// unloading listener clears.
		GroovyClassLoader groovyClassLoader;
		if ("app".equals(hostingLayer)) {// 应用层
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
					.getSolution(namespace);
			if (solutionDefinition == null) {
				throw new ERPException(String.format("Job所属应用定义不存在：%s", namespace));
			}
			String cacheKey = String.format("%s#%s", "app", solutionDefinition.getSolutionName());
			if (groovyClassLoaders.containsKey(cacheKey)) {
				groovyClassLoader = groovyClassLoaders.get(cacheKey);
			} else {
				LayerAppClassLoader solutionClassLoader = dravedor.erp.framework.util.ClassUtils
						.getSolutionClassLoader(solutionDefinition.getSolutionName());
				groovyClassLoader = new GroovyClassLoader(solutionClassLoader);
				groovyClassLoaders.put(cacheKey, groovyClassLoader);
			}
		} else if ("plg".equals(hostingLayer)) {
			// For plugins, the namespace is looked up as a plugin name, which matches how plugin
			// jobs packages are rooted.
			SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
					.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(namespace);
			if (solutionPluginDefinition == null) {
				throw new ERPException(String.format("Job所属应用插件定义不存在：%s", namespace));
			}
			String cacheKey = String.format("%s#%s#%s", "plg",
					solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName());
			if (groovyClassLoaders.containsKey(cacheKey)) {
				groovyClassLoader = groovyClassLoaders.get(cacheKey);
			} else {
				LayerAppClassLoader pluginClassLoader = dravedor.erp.framework.util.ClassUtils
						.getSolutionPluginClassLoader(solutionPluginDefinition.getName());
				groovyClassLoader = new GroovyClassLoader(pluginClassLoader);
				groovyClassLoaders.put(cacheKey, groovyClassLoader);
			}
		} else if ("ext".equals(hostingLayer)) {// 扩展层
			SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
					.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(namespace);

			if (solutionExtensionDefinition == null) {
				throw new ERPException(String.format("Job所属应用扩展定义不存在：%s", namespace));
			}
			String cacheKey = String.format("%s#%s", "ext", solutionExtensionDefinition.getSolutionName());
			if (groovyClassLoaders.containsKey(cacheKey)) {
				groovyClassLoader = groovyClassLoaders.get(cacheKey);
			} else {
				LayerAppClassLoader extensionClassLoader = dravedor.erp.framework.util.ClassUtils
						.getSolutionExtensionClassLoader(solutionExtensionDefinition.getSolutionName());
				groovyClassLoader = new GroovyClassLoader(extensionClassLoader);
				groovyClassLoaders.put(cacheKey, groovyClassLoader);
			}
		} else {
			// Any other layer name must be a defined layer, and its loader is cached under the
			// bare layer name.
			LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
					.getLayer(hostingLayer);
			if (layerDefination == null) {
				throw new ERPException(String.format("Job所属层定义不存在：%s", namespace));
			}
			if (groovyClassLoaders.containsKey(hostingLayer)) {
				groovyClassLoader = groovyClassLoaders.get(hostingLayer);
			} else {
				LayerClassLoader layerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
						.getLayerClassLoader(hostingLayer);
				groovyClassLoader = new GroovyClassLoader(layerClassLoader);
				groovyClassLoaders.put(hostingLayer, groovyClassLoader);
			}
		}

		// Compiles the source into a new class under the chosen loader. The class must extend
		// DravedorJob and declare its own no-argument execute, because getDeclaredMethod ignores
		// inherited methods.
		Class<?> jobClass = groovyClassLoader.parseClass(jobCode);
		if (!DravedorJob.class.isAssignableFrom(jobClass)) {
			throw new ERPException(String.format("动态Job代码错误，必须继承%s", DravedorJob.class.getName()));
		}
		try {
			jobClass.getDeclaredMethod("execute");
		} catch (NoSuchMethodException | SecurityException e) {
			throw new ERPException(String.format("动态Job代码错误，未发现%s()方法", "execute"));
		}

		// The class is cached only after all checks pass, so rejected code is compiled again on
		// each attempt.
		classCache.put(codeDigest, jobClass);
		return jobClass;

	}
}
