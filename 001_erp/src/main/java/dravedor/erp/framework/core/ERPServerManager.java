package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.ConfigurationSection;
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
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaFactory;
import dravedor.erp.framework.data.DataAreaFactoryImpl;
import dravedor.erp.framework.data.DataAreaListenerAdapter;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaManagerImpl;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.data.DravedorHibernateSessionFactoryImpl;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorSessionFactoryImpl;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.DataAreaActivatedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.resource.ResourceManager;
import dravedor.erp.framework.security.AuthenticationManager;
import dravedor.erp.framework.security.ExtensionUserSessionProvider;
import dravedor.erp.framework.security.UserDetailDAO;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionManagerImpl;
import dravedor.erp.framework.services.ClientLoggingService;
import dravedor.erp.framework.services.ClientLoggingServiceImpl;
import dravedor.erp.framework.services.DataAreaService;
import dravedor.erp.framework.services.DataAreaServiceImpl;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.services.UserSessionServiceImpl;
import dravedor.erp.framework.spring.WebMvcConfiguration;
import dravedor.erp.framework.task.TaskManager;
import dravedor.erp.framework.task.TaskManagerImpl;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.web.ServiceController;
import dravedor.erp.framework.web.ServiceControllerImpl;
import dravedor.erp.gotmodel.core.DataAreaListenerForDAOImpl;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * 服务器管理，负责服务器对象注册、层及其类加载器、数据账套及Web的初始化与销毁
 */
public final class ERPServerManager {

	/** 已初始化的层对象，从根层到当前层 */
	private static final List<Layer> layers = new ArrayList<>();

	/** 账套是否已初始化 */
	private static boolean dataAreasInitialized;

	private static ServletContext servletContext;

	/** /web/*的Spring MVC上下文 */
	private static AnnotationConfigWebApplicationContext webApplicationContext;

	private ERPServerManager() {
	}

	public static void registerObjects(ServletContext servletContext) {
		ERPServerManager.servletContext = servletContext;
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
		ObjectContainer.registerInstance(DataAreaManager.class, new DataAreaManagerImpl());
		ObjectContainer.registerInstance(DataAreaFactory.class, new DataAreaFactoryImpl());
		ObjectContainer.registerInstance(DravedorSessionFactory.class, new DravedorSessionFactoryImpl());
		ObjectContainer.registerInstance(TaskManager.class, new TaskManagerImpl());
		ApplicationEventHelper.addApplicationListener(new DataAreaListenerAdapter(new DataAreaListenerForDAOImpl()));
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<DataAreaActivatedEvent>() {
			@Override
			public void onApplicationEvent(DataAreaActivatedEvent event) {
				activateDataArea(event.getDataArea());
			}
		});
		ObjectContainer.registerInstance(UserSessionService.class, new UserSessionServiceImpl());
		ObjectContainer.registerInstance(DataAreaService.class, new DataAreaServiceImpl());
		ObjectContainer.registerInstance(ClientLoggingService.class, new ClientLoggingServiceImpl());
		registerSecurityObjects();
	}

	/**
	 * 注册Config.xml的security-configuration段指定的认证管理器、用户信息DAO及外部帐号体系会话Provider（可选）
	 */
	private static void registerSecurityObjects() {
		ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("security-configuration");
		ObjectContainer.registerInstance(AuthenticationManager.class, newInstance(section.getProperty("dravedor.framework.security.authentication_manager")));
		ObjectContainer.registerInstance(UserDetailDAO.class, newInstance(section.getProperty("dravedor.framework.security.user_detail_dao")));
		String extensionProvider = section.getProperty("dravedor.framework.security.extension_user_session_provider");
		if (StringUtils.isNotBlank(extensionProvider)) {
			ObjectContainer.registerInstance(ExtensionUserSessionProvider.class, newInstance(extensionProvider));
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T newInstance(String className) {
		try {
			return (T) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ERPException(String.format("创建%s失败", className), e);
		}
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
			File layerDir = new File(layerDefination.getLayerDir());
			addRepositories(layerClassLoader::addRepository, new File(layerDir, "layerclasses"), new File(layerDir, "lib"));
			layers.add(createLayer(layerDefination, layerClassLoader));
		}
		layers.forEach(Layer::registerObjects);
		layers.forEach(Layer::initialize);
	}

	/**
	 * 将字节码目录及Jar包目录下的Jar包加入类加载器
	 * @param addRepository 类加载器的addRepository方法
	 */
	static void addRepositories(Consumer<String> addRepository, File classesDir, File libDir) {
		try {
			if (classesDir.isDirectory()) {
				addRepository.accept(classesDir.toURI().toURL().toString());
			}
			File[] jars = libDir.listFiles(file -> file.isFile() && file.getName().endsWith(".jar"));
			for (File jar : jars == null ? new File[0] : jars) {
				addRepository.accept(jar.toURI().toURL().toString());
			}
		} catch (MalformedURLException e) {
			throw new ERPException(String.format("加载%s的字节码失败", classesDir.getParent()), e);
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

	/**
	 * 为各账套注册其用户会话管理器与后台任务管理器，然后初始化账套
	 */
	public static void initializeDataAreas() {
		DataAreaManager dataAreaManager = ObjectContainer.getInstance(DataAreaManager.class);
		dataAreaManager.getDataAreas().forEach(dataArea -> registerDataAreaManagers(dataArea.getName()));
		dataAreaManager.initDataAreas();
		dataAreasInitialized = true;
	}

	private static void registerDataAreaManagers(String dataArea) {
		ObjectContainer.registerInstance(UserSessionManager.class, dataArea, new UserSessionManagerImpl());
		ObjectContainer.registerInstance(TaskManager.class, dataArea, ObjectContainer.getInstance(TaskManager.class));
	}

	/**
	 * 运行时启用（含新建）的账套：注册启动时为账套注册的用户会话管理器、后台任务管理器及Hibernate会话工厂
	 */
	private static void activateDataArea(String dataArea) {
		registerDataAreaManagers(dataArea);
		if (ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea) == null) {
			ObjectContainer.registerInstance(DravedorHibernateSessionFactory.class, dataArea, new DravedorHibernateSessionFactoryImpl(dataArea));
		}
	}

	/**
	 * 在/web/*注册Spring MVC的DispatcherServlet，其Controller为各层及各方案、插件、扩展的*.layers.*.web包中的@Controller类
	 */
	public static void initializeWeb() {
		List<String> webPackages = new ArrayList<>();
		LayerDefinationManagerImpl layerDefinationManager = (LayerDefinationManagerImpl) ObjectContainer.getInstance(LayerDefinationManager.class);
		layerDefinationManager.layers.forEach(layer -> webPackages.add(String.format("dravedor.erp.layers.%s.web", layer.getLayerName())));
		ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().forEach(solution -> {
			webPackages.add(String.format("%s.layers.app.web", solution.getSolutionName()));
			webPackages.add(String.format("%s.layers.ext.web", solution.getSolutionName()));
		});
		ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins()
				.forEach(plugin -> webPackages.add(String.format("%s.layers.plg.web", plugin.getName())));
		webApplicationContext = new AnnotationConfigWebApplicationContext();
		webApplicationContext.setServletContext(servletContext);
		webApplicationContext.setClassLoader(ClassUtils.getCurrentLayerClassLoader());
		webApplicationContext.register(WebMvcConfiguration.class);
		webApplicationContext.scan(webPackages.toArray(new String[0]));
		ServletRegistration.Dynamic registration = servletContext.addServlet("DravedorWebDispatcher", new DispatcherServlet(webApplicationContext));
		registration.addMapping("/web/*");
		registration.setLoadOnStartup(1);
	}

	public static void destroyWeb() {
		if (webApplicationContext != null) {
			webApplicationContext.close();
			webApplicationContext = null;
		}
	}

	public static void destroyDataAreas() {
		if (!dataAreasInitialized) {
			return;
		}
		DataAreaManager dataAreaManager = ObjectContainer.getInstance(DataAreaManager.class);
		dataAreaManager.destroyDataAreas();
		for (DataArea dataArea : dataAreaManager.getDataAreas()) {
			ObjectContainer.removeInstance(UserSessionManager.class, dataArea.getName());
			ObjectContainer.removeInstance(TaskManager.class, dataArea.getName());
		}
		dataAreasInitialized = false;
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
