package dravedor.erp.framework.event;

/**
 * 账套已禁用
 */
public class DataAreaDisabledEvent extends ApplicationEvent {
	public DataAreaDisabledEvent(String dataArea) {
		super(dataArea);
	}
	public String getDataArea() {
		return (String) getSource();
	}
}
