package dravedor.erp.gotmodel.query;

/**
 * 过滤条件的连接方式
 */
public enum QueryWhereAndOr {
	And, Or
}
