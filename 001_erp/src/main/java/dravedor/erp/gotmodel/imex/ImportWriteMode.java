package dravedor.erp.gotmodel.imex;

/**
 * 导入数据的写入方式
 */
public enum ImportWriteMode {
	Save
}
