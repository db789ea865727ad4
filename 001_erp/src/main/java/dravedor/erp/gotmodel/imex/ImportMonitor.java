/*
 * Receives import progress: begin with the task count, worked per task, done with counts and any
 * failure.
 */
package dravedor.erp.gotmodel.imex;

/**
 * @description 导入实体的监控对象，起始，进展，完成，出错都要记录和回调。可以处理日志，终端显示，GUI显示等等
 */
public interface ImportMonitor {

	public void begin(int taskNum);

	public void worked(int workIdx, String taskName);

	public void done(int successNum, int writeNum, int notchangeNum, int ignoreNum,
			TransactionScope transactionScope, Throwable exception);

}
