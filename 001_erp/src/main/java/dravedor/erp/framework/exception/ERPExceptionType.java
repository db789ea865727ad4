package dravedor.erp.framework.exception;

/**
 * 异常类型
 */
public enum ERPExceptionType {
	/** 错误 */
	ERROR,
	/** 警告 */
	WARN
}
