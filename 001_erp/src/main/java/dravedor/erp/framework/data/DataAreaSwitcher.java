package dravedor.erp.framework.data;

/**
 * 账套切换器接口，切换当前线程使用的账套
 */
public interface DataAreaSwitcher {

	void startUsingDataArea(String dataArea);

	void endUsingDataArea(String dataArea);
}
