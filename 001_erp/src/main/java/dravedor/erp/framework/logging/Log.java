package dravedor.erp.framework.logging;

import dravedor.erp.framework.logging.utils.DateTimeUtils;

import java.util.Date;

/**
 * 框架运行日志
 */
public final class Log {

	private static Logger log = Logger.getLogger(Log.class);

	private Log() {
	}

	/**
	 * 记录一条服务器启动日志
	 */
	public static void logServerStart(String serverStatId, String frameworkVersion, boolean debug, boolean flag,
			Date startedTime, String ipAddress, String hostName, String operationSystem, String remark) {
		log.info(String.join("|", serverStatId, frameworkVersion, String.valueOf(debug), String.valueOf(flag),
				DateTimeUtils.formatToMillisecond(startedTime), ipAddress, hostName, operationSystem, remark));
	}
}
