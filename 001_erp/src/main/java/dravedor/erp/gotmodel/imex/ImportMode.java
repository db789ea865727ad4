package dravedor.erp.gotmodel.imex;

/**
 * 导入模式
 */
public enum ImportMode {
	Append
}
