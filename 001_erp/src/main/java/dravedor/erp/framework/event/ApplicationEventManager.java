package dravedor.erp.framework.event;

/**
 * 应用事件管理器接口
 */
public interface ApplicationEventManager {

	void addApplicationListener(ApplicationListener<?> listener);

	void removeApplicationListener(ApplicationListener<?> listener);

	void removeApplicationListeners(ClassLoader classLoader);

	void publishEvent(ApplicationEvent applicationEvent);
}
