package dravedor.erp.gotmodel.query;

/**
 * 查询表状态：打开/关闭
 */
public enum QueryTableStatus {
	Open, Close
}
