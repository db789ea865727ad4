package dravedor.erp.framework.task;

import java.util.List;

/**
 * 后台任务管理器接口
 */
public interface TaskManager {

	List<DataAreaTask> getTasks();

	/**
	 * 在当前账套中启动后台任务，任务的账套、调用者与启动时间由管理器设定
	 * 
	 * @param task
	 *            后台任务
	 * @param taskMode
	 *            一次性任务立即执行一次；周期任务立即开始，每次执行结束后间隔period毫秒再次执行
	 * @param period
	 *            周期任务的执行间隔（毫秒），一次性任务忽略
	 */
	void startTask(DataAreaTask task, TaskMode taskMode, long period);

	void removeTask(DataAreaTask task);

	void removeTasks(String dataArea);
}
