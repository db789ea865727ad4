package dravedor.erp.gotmodel.query;

import java.io.Serializable;

/**
 * 上层查询表的属性
 */
public class QueryParentProperty implements Serializable {
	private static final long serialVersionUID = 1L;

	public String tableId;

	public String tableName;

	public String aliasName;

	public QueryParentProperty(QueryTable parent) {
		this.tableId = parent.tableId;
		this.tableName = parent.tableName;
		this.aliasName = parent.aliasName;
	}
}
