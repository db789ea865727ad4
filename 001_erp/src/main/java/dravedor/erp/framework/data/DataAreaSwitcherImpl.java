package dravedor.erp.framework.data;

/**
 * 账套切换器实现类
 */
public class DataAreaSwitcherImpl implements DataAreaSwitcher {

	/** 切换器注册标识 */
	private final String key;

	public DataAreaSwitcherImpl(String key) {
		this.key = key;
	}

	@Override
	public void startUsingDataArea(String dataArea) {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public void endUsingDataArea(String dataArea) {
		throw new UnsupportedOperationException("尚未实现");
	}
}
