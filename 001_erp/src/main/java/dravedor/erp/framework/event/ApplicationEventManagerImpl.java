/*
 * Keeps a list of listener holders and dispatches each published event, in registration order, to
 * every holder whose supportEvent accepts it. Publishing copies the list under the lock and calls
 * listeners outside it, so listeners added or removed during dispatch do not affect the current
 * round. Synchronous events run on the publishing thread, and any failure becomes an ERPException
 * that stops further dispatch. Asynchronous events run through CompletableFuture.runAsync, and
 * their failures are only logged. The constructor registers a listener that, when a solution
 * unloads, drops the listeners loaded by that solution's class loaders.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.gotnode.GOT_Class;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * 应用事件管理器默认实现
 */
public class ApplicationEventManagerImpl implements ApplicationEventManager {

	/**
	 * Unregisters listeners by defining class loader, in three layers. It removes those from the
	 * ext loader when the solution has an extension definition, from the plg loader of each of its
	 * plugins, and from its own app loader.
	 */
	private class SolutionUnLoadingListener implements ApplicationListener<SolutionUnLoadingEvent> {
		public void onApplicationEvent(SolutionUnLoadingEvent event) {
			String solutionName = event.getSolutinName();
			// 移除解决方案扩展的监听器
			SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
					.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
			if (solutionExtensionDefinition != null) {
				LayerAppClassLoader extensionAppClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
						.getLayerClassLoader("ext").getAppClassLoader(solutionName);
				removeApplicationListeners(extensionAppClassLoader);
			}
			// 移除解决方案内插件的监听器
			List<SolutionPluginDefinition> solutionPlugins = ObjectContainer
					.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
			if (solutionPlugins != null && !solutionPlugins.isEmpty()) {
				for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
					LayerAppClassLoader solutionPluginAppClassLoader = ObjectContainer
							.getInstance(ClassLoaderManager.class).getLayerClassLoader("plg")
							.getAppClassLoader(solutionPluginDefinition.getName());
					// 移除插件级监听器
					removeApplicationListeners(solutionPluginAppClassLoader);
				}
			}
			// 移除解决方案的监听器
			LayerAppClassLoader appClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
					.getLayerClassLoader("app").getAppClassLoader(solutionName);
			removeApplicationListeners(appClassLoader);
		}
	}

	private static Logger log = Logger.getLogger(ApplicationEventManagerImpl.class);

	/**
	 * These two holders are registered first, so they are checked before any later listener on
	 * every event. The SolutionLoadedEvent handler does nothing.
	 */
	public ApplicationEventManagerImpl() {
		// 监听解决方案加载事件（暂无处理）
		addApplicationListener(new ApplicationListener<SolutionLoadedEvent>() {
			@Override
			public void onApplicationEvent(SolutionLoadedEvent e) {
			}
		});
		// 监听方案卸载事件
		addApplicationListener(new SolutionUnLoadingListener());
	}

	@SuppressWarnings("unused")
	private void scanDravedorRecordEventListenerAnnotation(GOT_Class dravedorEventListenerClass) {
	}

	/**
	 * Each call adds a new holder, so registering the same listener twice makes it run twice per
	 * event. A failure while building the holder is reported as an ERROR ERPException naming the
	 * listener class.
	 */
	public synchronized void addApplicationListener(ApplicationListener<?> listener) {
		try {
			log.debug(String.format("添加事件监听器%s", listener.getClass().getName()));
			listenerHolds.add(new ApplicationListenerHold(listener));
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("添加事件监听器错误：%s", listener.getClass().getName()), e);
		}
	}

	/**
	 * Matches by identity, so every holder of this instance is removed, and an equal but distinct
	 * instance is left registered.
	 */
	public synchronized void removeApplicationListener(ApplicationListener<?> listener) {
		log.debug(String.format("移除事件监听器%s", listener.getClass().getName()));
		ListIterator<ApplicationListenerHold> iterator = listenerHolds.listIterator();
		while (iterator.hasNext()) {
			ApplicationListenerHold hold = iterator.next();
			if (hold.getApplicationListener() == listener) {
				iterator.remove();
			}
		}
	}

	/** 已注册的事件监听器 */
	private final List<ApplicationListenerHold> listenerHolds = new ArrayList<>();

	/**
	 * A null loader is ignored. Otherwise the listener class's own loader is compared by identity,
	 * so a listener whose class was loaded by a parent of the given loader is kept.
	 */
	public synchronized void removeApplicationListeners(ClassLoader classLoader) {
		if (classLoader == null) {
			return;
		}
		for (Iterator<ApplicationListenerHold> iterator = listenerHolds.iterator(); iterator.hasNext();) {
			ApplicationListenerHold hold = iterator.next();
			if (hold.getApplicationListener().getClass().getClassLoader() == classLoader) {
				log.debug(String.format("移除事件监听器%s", hold.getApplicationListener().getClass().getName()));
				iterator.remove();
			}
		}
	}

	/**
	 * Only the snapshot is taken under the lock, so a slow listener does not block registration or
	 * removal on other threads.
	 */
	public void publishEvent(ApplicationEvent applicationEvent) {
		List<ApplicationListenerHold> holds;
		synchronized (this) {
			holds = new ArrayList<>(listenerHolds);
		}
		for (int i = 0; i < holds.size(); i++) {
			ApplicationListenerHold applicationListenerHold = holds.get(i);
			if (applicationListenerHold.supportEvent(applicationEvent)) {
				invokeListener(applicationListenerHold.getApplicationListener(), applicationEvent);
			}
		}
	}

	/**
	 * 调用事件监听器
	 * 
	 * @param listener
	 * @param applicationEvent
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void invokeListener(final ApplicationListener listener, final ApplicationEvent applicationEvent) {

		// Async listeners are not awaited: publishEvent can return before they run, and their
		// exceptions reach handleException through exceptionally.
		if (applicationEvent.isAsync()) {
			// 异步处理非事务执行，只记录日志
			CompletableFuture.runAsync(new Runnable() {
				@Override
				public void run() {
					log.debug(String.format("执行%s事件监听器%s", applicationEvent.getClass().getName(),
							listener.getClass().getName()));
					listener.onApplicationEvent(applicationEvent);
				}
			}).exceptionally(new Function<Throwable, Void>() {
				public Void apply(Throwable e) {
					handleException(listener, applicationEvent, e);
					return null;
				}
			});
		} else {
			try {
				log.debug(String.format("执行%s事件监听器%s", applicationEvent.getClass().getName(),
						listener.getClass().getName()));
				listener.onApplicationEvent(applicationEvent);
			} catch (Throwable e) {
				// An ERPException from a listener passes through unchanged, and any other
				// throwable is logged and wrapped. Either way the exception leaves publishEvent,
				// and the remaining listeners in the snapshot are not called.
				if (e instanceof ERPException) {
					throw e;
				}
				// 同步会导致业务执行失败
				log.info(String.format("事件【%s】监听实例【%s】执行错误", applicationEvent.getClass().getSimpleName(), listener.getClass()), e);
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("事件【%s】监听实例【%s】执行错误", applicationEvent.getClass().getSimpleName(), listener.getClass()), e);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	private void handleException(ApplicationListener listener, ApplicationEvent applicationEvent, Throwable e) {
		// Called from the async path, so failures there are logged as warnings and never reach the
		// publisher.
		if (applicationEvent.isAsync()) {
			log.warn(String.format("应用事件发布错误：%s，%s", applicationEvent.getClass(), listener.getClass()), e);
		} else {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("应用事件发布错误：%s，%s", applicationEvent.getClass(), listener.getClass()), e);
		}
	}
}
