package dravedor.erp.gotmodel.query;

import java.io.Serializable;

/**
 * 查询关联项：本表字段与上层表字段的关联
 */
public class QueryRelationItem extends QueryAbstractItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String relatedTableId;

	public String relatedFieldName;

	QueryRelationItem copy() {
		QueryRelationItem obj = new QueryRelationItem();
		obj.copyFrom(this);
		obj.aliasName = this.aliasName;
		obj.relatedTableId = this.relatedTableId;
		obj.relatedFieldName = this.relatedFieldName;
		return obj;
	}
}
