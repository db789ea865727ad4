package dravedor.erp.framework.event;

import java.util.EventListener;

/**
 * 应用事件监听器
 */
public interface ApplicationListener<T extends ApplicationEvent> extends EventListener {

	void onApplicationEvent(T event);
}
