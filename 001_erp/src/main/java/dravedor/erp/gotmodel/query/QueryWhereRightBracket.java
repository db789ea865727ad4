package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

/**
 * 过滤条件的右括号层级
 */
public enum QueryWhereRightBracket {
	None, Bracket1, Bracket2, Bracket3, Bracket4, Bracket5;

	/**
	 * 下一层级，已是最高层级时报错
	 */
	public QueryWhereRightBracket nextLevel() {
		QueryWhereRightBracket[] levels = values();
		if (ordinal() + 1 >= levels.length) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("过滤条件右括号层级不能超过%d层", levels.length - 1));
		}
		return levels[ordinal() + 1];
	}
}
