package dravedor.erp.gotmodel.query;

/**
 * 排序类型
 */
public enum QueryOrderByType {
	ASC, DESC
}
