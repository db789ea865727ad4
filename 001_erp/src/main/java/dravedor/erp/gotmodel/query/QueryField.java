package dravedor.erp.gotmodel.query;

import java.io.Serializable;

/**
 * 查询输出字段项
 */
public class QueryField extends QueryAbstractItem implements Serializable {
	private static final long serialVersionUID = 1L;
}
