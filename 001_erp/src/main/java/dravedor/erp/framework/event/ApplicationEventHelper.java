package dravedor.erp.framework.event;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 应用事件辅助类，转发到应用事件管理器
 */
public final class ApplicationEventHelper {

	private ApplicationEventHelper() {
	}

	public static void addApplicationListener(ApplicationListener<?> listener) {
		ObjectContainer.getInstance(ApplicationEventManager.class).addApplicationListener(listener);
	}

	public static void publishApplicationEvent(ApplicationEvent event) {
		ObjectContainer.getInstance(ApplicationEventManager.class).publishEvent(event);
	}
}
