package dravedor.erp.gotmodel.query;

/**
 * 与上层表的连接方式
 */
public enum QueryRelationJoinMode {
	InnerJoin, LeftJoin
}
