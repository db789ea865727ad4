package dravedor.erp.framework.logging.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志使用的日期时间工具类
 */
public final class DateTimeUtils {

	private DateTimeUtils() {
	}

	/**
	 * 格式化到毫秒
	 * @param date 日期
	 * @return yyyy-MM-dd HH:mm:ss.SSS格式的字符串
	 */
	public static String formatToMillisecond(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
	}
}
