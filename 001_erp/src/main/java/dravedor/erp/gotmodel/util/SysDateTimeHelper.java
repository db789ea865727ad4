package dravedor.erp.gotmodel.util;

import java.sql.Timestamp;

/**
 * 日期时间工具类
 */
public final class SysDateTimeHelper {

	private static final Timestamp NULL_VALUE = new DateTimeNull();

	private SysDateTimeHelper() {
	}

	/**
	 * 日期时间空值常量（1900-01-01 00:00:00），按引用比较
	 */
	public static Timestamp dateTimeNull() {
		return NULL_VALUE;
	}

	/** 空值专用子类，其序列化器不影响普通的java.sql.Timestamp */
	private static final class DateTimeNull extends Timestamp {
		private static final long serialVersionUID = 1L;

		private DateTimeNull() {
			super(Timestamp.valueOf("1900-01-01 00:00:00").getTime());
		}
	}
}
