package dravedor.erp.framework.exception;

/**
 * 框架的运行时异常，错误码由异常类型得出
 */
public class ERPException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public ERPException(String message) {
		this(ERPExceptionType.ERROR, message);
	}

	public ERPException(String message, Throwable cause) {
		this(ERPExceptionType.ERROR, message, cause);
	}

	public ERPException(ERPExceptionType type, String message) {
		super(message);
		this.errorCode = type.name();
	}

	public ERPException(ERPExceptionType type, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = type.name();
	}

	public ERPException(ERPExceptionType type, Throwable cause) {
		super(cause);
		this.errorCode = type.name();
	}

	/**
	 * 获取错误码
	 * @return 错误码
	 */
	public String getErrorCode() {
		return errorCode;
	}
}
