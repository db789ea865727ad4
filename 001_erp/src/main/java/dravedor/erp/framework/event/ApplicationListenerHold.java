package dravedor.erp.framework.event;

/**
 * 事件监听器持有者，判断监听器是否支持某个事件
 */
class ApplicationListenerHold {

	private final ApplicationListener<?> applicationListener;

	ApplicationListenerHold(ApplicationListener<?> listener) {
		this.applicationListener = listener;
	}

	ApplicationListener<?> getApplicationListener() {
		return applicationListener;
	}

	boolean supportEvent(ApplicationEvent applicationEvent) {
		throw new UnsupportedOperationException("尚未实现");
	}
}
