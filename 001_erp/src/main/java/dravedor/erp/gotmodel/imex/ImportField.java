package dravedor.erp.gotmodel.imex;

/**
 * 导入字段定义
 */
public class ImportField {

	/** 是否为标识字段 */
	private boolean identity;

	public boolean getIdentity() {
		return identity;
	}
}
