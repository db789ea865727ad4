package dravedor.erp.gotmodel.query;

import java.io.Serializable;

/**
 * 查询Group By项
 */
public class QueryGroupByItem extends QueryAbstractItem implements Serializable {
	private static final long serialVersionUID = 1L;

	QueryGroupByItem copy() {
		QueryGroupByItem obj = new QueryGroupByItem();
		obj.copyFrom(this);
		obj.aliasName = this.aliasName;
		return obj;
	}
}
