package dravedor.erp.framework.event;

/**
 * 账套已初始化
 */
public class DataAreaIntializedEvent extends ApplicationEvent {
	public DataAreaIntializedEvent(String dataArea) {
		super(dataArea);
	}
	public String getDataArea() {
		return (String) getSource();
	}
}
