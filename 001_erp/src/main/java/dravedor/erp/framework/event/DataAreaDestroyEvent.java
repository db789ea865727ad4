/*
 * Event whose source is a data-area name, which getDataArea casts back to a String.
 */
package dravedor.erp.framework.event;

/**
 * 数据区即将销毁
 */
public class DataAreaDestroyEvent extends ApplicationEvent {
	public DataAreaDestroyEvent(String dataArea) {
		super(dataArea);
	}
	public String getDataArea() {
		return (String) getSource();
	}
}
