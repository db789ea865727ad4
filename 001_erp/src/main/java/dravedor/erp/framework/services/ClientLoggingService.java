package dravedor.erp.framework.services;

/**
 * 客户端日志服务，记录客户端提交的日志
 */
public interface ClientLoggingService {

	void log(String level, String message);
}
