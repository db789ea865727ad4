package dravedor.erp.gotmodel.query;

/**
 * 查询聚合类型
 */
public enum QueryAggregationType {
	Sum, Count, Avg, Max, Min
}
