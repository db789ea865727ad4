package dravedor.erp.gotmodel.util;

import java.sql.Date;

/**
 * 日期工具类
 */
public final class SysDateHelper {

	private static final Date NULL_VALUE = new DateNull();

	private SysDateHelper() {
	}

	/**
	 * 日期空值常量（1900-01-01），按引用比较
	 */
	public static Date dateNull() {
		return NULL_VALUE;
	}

	/** 空值专用子类，其序列化器不影响普通的java.sql.Date */
	private static final class DateNull extends Date {
		private static final long serialVersionUID = 1L;

		private DateNull() {
			super(Date.valueOf("1900-01-01").getTime());
		}
	}
}
