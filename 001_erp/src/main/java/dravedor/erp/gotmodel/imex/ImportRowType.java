package dravedor.erp.gotmodel.imex;

/**
 * 导入数据行的类型
 */
public enum ImportRowType {
	DravedorRecord
}
