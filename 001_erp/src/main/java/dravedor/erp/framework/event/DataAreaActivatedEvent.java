package dravedor.erp.framework.event;

/**
 * 账套已启用
 */
public class DataAreaActivatedEvent extends ApplicationEvent {
	public DataAreaActivatedEvent(String dataArea) {
		super(dataArea);
	}
	public String getDataArea() {
		return (String) getSource();
	}
}
