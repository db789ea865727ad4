package dravedor.erp.framework.data;

/**
 * 账套切换器实现类：本线程切换到的账套，可嵌套
 */
public class DataAreaSwitcherImpl implements DataAreaSwitcher {

	/** 切换器注册标识 */
	private final String key;

	public DataAreaSwitcherImpl(String key) {
		this.key = key;
	}

	@Override
	public void startUsingDataArea(String dataArea) {
		DataAreaObjectContainer.startUsingDataArea(dataArea);
	}

	@Override
	public void endUsingDataArea(String dataArea) {
		DataAreaObjectContainer.endUsingDataArea(dataArea);
	}
}
