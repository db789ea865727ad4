package dravedor.erp.gotmodel.util;

import java.sql.Time;

/**
 * 时间工具类
 */
public final class SysTimeHelper {

	private static final Time NULL_VALUE = new TimeNull();

	private SysTimeHelper() {
	}

	/**
	 * 时间空值常量（00:00:00），按引用比较
	 */
	public static Time timeNull() {
		return NULL_VALUE;
	}

	/** 空值专用子类，其序列化器不影响普通的java.sql.Time */
	private static final class TimeNull extends Time {
		private static final long serialVersionUID = 1L;

		private TimeNull() {
			super(Time.valueOf("00:00:00").getTime());
		}
	}
}
