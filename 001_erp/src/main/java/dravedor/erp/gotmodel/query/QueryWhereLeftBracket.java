package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

/**
 * 过滤条件的左括号层级
 */
public enum QueryWhereLeftBracket {
	None, Bracket1, Bracket2, Bracket3, Bracket4, Bracket5;

	/**
	 * 下一层级，已是最高层级时报错
	 */
	public QueryWhereLeftBracket nextLevel() {
		QueryWhereLeftBracket[] levels = values();
		if (ordinal() + 1 >= levels.length) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("过滤条件左括号层级不能超过%d层", levels.length - 1));
		}
		return levels[ordinal() + 1];
	}
}
