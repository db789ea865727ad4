package dravedor.erp.framework.core;

import dravedor.erp.framework.cache.GlobalCacheManager;
import dravedor.erp.framework.cache.GlobalCacheManagerMemoryImpl;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationFactoryImpl;
import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.configuration.ConfigurationWriterImpl;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.event.ApplicationEventManagerImpl;

/**
 * 框架管理，负责框架对象（环境、配置、事件、缓存）的注册、初始化与销毁
 */
public final class FrameworkManager {

	private FrameworkManager() {
	}

	public static void registerObjects() {
		ObjectContainer.registerInstance(ConfigurationFactory.class, new ConfigurationFactoryImpl());
		ObjectContainer.registerInstance(ConfigurationWriter.class, new ConfigurationWriterImpl());
		ObjectContainer.registerInstance(DravedorEnvironment.class, new ERPServerEnvironment());
		ObjectContainer.registerInstance(ApplicationEventManager.class, new ApplicationEventManagerImpl());
		ObjectContainer.registerInstance(GlobalCacheManager.class, new GlobalCacheManagerMemoryImpl());
	}

	public static void init() {
		// 框架对象在注册时即已就绪
	}

	public static void destroy() {
		ObjectContainer.getInstance(GlobalCacheManager.class).removeAll();
	}
}
