package dravedor.erp.framework.data;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.DataAreaActivatedEvent;
import dravedor.erp.framework.event.DataAreaCreatedEvent;
import dravedor.erp.framework.event.DataAreaDisabledEvent;
import dravedor.erp.framework.event.DataAreaIntializedEvent;

/**
 * 将账套事件转给账套监听器
 */
public class DataAreaListenerAdapter implements ApplicationListener<ApplicationEvent> {

	private final DataAreaListener dataAreaListener;

	public DataAreaListenerAdapter(DataAreaListener dataAreaListener) {
		this.dataAreaListener = dataAreaListener;
	}

	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		if (event instanceof DataAreaCreatedEvent) {
			dataAreaListener.onDataAreaCreated(((DataAreaCreatedEvent) event).getDataArea());
		} else if (event instanceof DataAreaIntializedEvent) {
			dataAreaListener.onDataAreaIntialized(((DataAreaIntializedEvent) event).getDataArea());
		} else if (event instanceof DataAreaActivatedEvent) {
			dataAreaListener.onDataAreaActivated(((DataAreaActivatedEvent) event).getDataArea());
		} else if (event instanceof DataAreaDisabledEvent) {
			dataAreaListener.onDataAreaDisabled(((DataAreaDisabledEvent) event).getDataArea());
		}
	}
}
