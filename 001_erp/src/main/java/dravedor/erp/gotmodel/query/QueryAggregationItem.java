package dravedor.erp.gotmodel.query;

import java.io.Serializable;

/**
 * 查询聚合项
 */
public class QueryAggregationItem extends QueryAbstractItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public QueryAggregationType aggregationType;

	QueryAggregationItem copy() {
		QueryAggregationItem obj = new QueryAggregationItem();
		obj.copyFrom(this);
		obj.aliasName = this.aliasName;
		obj.aggregationType = this.aggregationType;
		return obj;
	}
}
