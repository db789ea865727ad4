package dravedor.erp.gotmodel.query;

/**
 * 过滤条件状态：打开/关闭
 */
public enum QueryWhereStatus {
	Open, Close
}
