package dravedor.erp.framework.services;

import dravedor.erp.framework.logging.Logger;

/**
 * 客户端日志服务，将客户端提交的日志写入服务器日志
 */
public class ClientLoggingServiceImpl implements ClientLoggingService {

	private static Logger log = Logger.getLogger("dravedor.erp.framework.logging.Client");

	@Override
	public void log(String level, String message) {
		if ("error".equalsIgnoreCase(level)) {
			log.error(message, null);
		} else if ("warn".equalsIgnoreCase(level)) {
			log.warn(message);
		} else if ("debug".equalsIgnoreCase(level)) {
			log.debug(message);
		} else {
			log.info(message);
		}
	}
}
