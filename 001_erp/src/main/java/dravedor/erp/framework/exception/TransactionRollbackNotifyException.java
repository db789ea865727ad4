package dravedor.erp.framework.exception;

/**
 * 事务回滚通知异常，通知调用者当前事务已经回滚
 */
public class TransactionRollbackNotifyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TransactionRollbackNotifyException() {
		super("事务已回滚");
	}
}
