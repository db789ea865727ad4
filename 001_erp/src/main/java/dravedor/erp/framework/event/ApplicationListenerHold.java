package dravedor.erp.framework.event;

import org.springframework.core.GenericTypeResolver;

/**
 * 事件监听器持有者，按监听器声明的事件类型判断是否支持某个事件
 */
class ApplicationListenerHold {

	private final ApplicationListener<?> applicationListener;

	/** 监听器声明的事件类型，无法解析时为ApplicationEvent */
	private final Class<?> eventType;

	ApplicationListenerHold(ApplicationListener<?> listener) {
		this.applicationListener = listener;
		Class<?> resolvedType = GenericTypeResolver.resolveTypeArgument(listener.getClass(), ApplicationListener.class);
		this.eventType = resolvedType == null ? ApplicationEvent.class : resolvedType;
	}

	ApplicationListener<?> getApplicationListener() {
		return applicationListener;
	}

	boolean supportEvent(ApplicationEvent applicationEvent) {
		return eventType.isInstance(applicationEvent);
	}
}
