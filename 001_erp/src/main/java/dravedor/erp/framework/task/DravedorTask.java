package dravedor.erp.framework.task;

/**
 * 后台任务基类
 */
public abstract class DravedorTask implements Runnable {

	/** 任务模式 */
	protected TaskMode taskMode;

	/** 任务状态 */
	protected TaskStatus taskStatus = TaskStatus.Initializing;

	/**
	 * 获取后台任务状态
	 */
	public TaskStatus getTaskStatus() {
		return taskStatus;
	}

	protected abstract void beginTask();

	protected abstract void runTask();

	protected abstract void endTask();
}
