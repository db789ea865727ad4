package dravedor.erp.framework.event;

/**
 * 账套已创建
 */
public class DataAreaCreatedEvent extends ApplicationEvent {
	public DataAreaCreatedEvent(String dataArea) {
		super(dataArea);
	}
	public String getDataArea() {
		return (String) getSource();
	}
}
