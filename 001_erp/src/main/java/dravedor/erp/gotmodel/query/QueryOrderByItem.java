/*
 * Order-by entry that adds a sort direction (ascending by default) and an optional expression to a
 * table field; copy clones the base field values and these two into a new item.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;

/**
 * 查询Order By项
 *
 */
public class QueryOrderByItem extends QueryAbstractItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * orderBy排序类型
     */
    public QueryOrderByType orderBy = QueryOrderByType.ASC;

    /**
     * Select指定字段的表达式，比如返回sum(exp)，便不填
     */
    public String expression;

    /**
     * 
     * 复制自身对象
     * 
     * @return
     */
    public QueryOrderByItem copy() {
        QueryOrderByItem obj = new QueryOrderByItem();
        obj.copyFrom(this);
        obj.orderBy = this.orderBy;
        obj.expression = this.expression;
        return obj;
    }

}
