package dravedor.erp.gotmodel.imex;

/**
 * 导入字段定义
 */
public class ImportField {

	/** 字段名称 */
	private final String fieldName;

	/** 是否为标识字段，导入时据此查找已有记录 */
	private final boolean identity;

	public ImportField(String fieldName, boolean identity) {
		this.fieldName = fieldName;
		this.identity = identity;
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean getIdentity() {
		return identity;
	}
}
