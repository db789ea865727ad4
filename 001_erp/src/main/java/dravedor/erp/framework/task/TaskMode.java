package dravedor.erp.framework.task;

/**
 * 后台任务模式
 */
public enum TaskMode {
	/** 执行一次 */
	Onetime,
	/** 周期执行 */
	Periodic
}
