package dravedor.erp.framework.task;

/**
 * 后台任务状态
 */
public enum TaskStatus {
	/** 初始化中 */
	Initializing,
	/** 运行中 */
	Running,
	/** 已停止 */
	Stopped,
	/** 已取消 */
	Cancelled,
	/** 出错 */
	Error
}
