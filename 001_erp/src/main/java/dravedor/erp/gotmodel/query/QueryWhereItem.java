/*
 * Holds a where-condition's value as text, plus an expression, a status and a tag. setValue turns
 * an object or a collection into fieldValue, and null or the date, time and date-time null
 * sentinels become "#null".
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.io.Serializable;
import java.util.Collection;

public class QueryWhereItem extends QueryAbstractItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String fieldValue; // 字段值支持表达式或运算

	public String expression;// 表达式(show now(),now(),int!1)

	@Deprecated
	public QueryWhereAndOr andOr;

	@Deprecated
	public QueryWhereLeftBracket leftBracket;

	@Deprecated
	public QueryWhereRightBracket rightBracket;

	@Deprecated
	public String label;

	public QueryWhereStatus status;

	public String tag; // 特殊标记

	/**
	 * Shallow copy: inherited state comes over through copyFrom, and references such as status are
	 * shared with the source.
	 */
	QueryWhereItem copy() {
		QueryWhereItem obj = new QueryWhereItem();

		obj.copyFrom(this);

		obj.fieldValue = this.fieldValue;

		obj.expression = this.expression;

		obj.andOr = this.andOr;

		obj.leftBracket = this.leftBracket;
		obj.rightBracket = this.rightBracket;

		obj.label = this.label;

		obj.status = this.status;
		obj.tag = this.tag;

		return obj;
	}

	public void setValue(Object value) {
		// Sentinels are matched by identity, not equals.
		if (value == null || value == SysDateHelper.dateNull()
				|| value == SysTimeHelper.timeNull()
				|| value == SysDateTimeHelper.dateTimeNull()) {
			fieldValue = "#null";
		} else {
			fieldValue = value.toString();
		}
	}

	public void setValue(Collection<?> value) {
		StringBuffer valueBuffer = new StringBuffer();

		for (Object data : value) {
			valueBuffer.append(",").append(data.toString());
		}

		// Each element is preceded by a comma, so [1, 2, 3] builds ",1,2,3" and substring(1) gives
		// "1,2,3"; an empty collection gives "".
		if (valueBuffer.length() > 0) {
			fieldValue = valueBuffer.substring(1);
		} else {
			fieldValue = "";
		}
	}
}
