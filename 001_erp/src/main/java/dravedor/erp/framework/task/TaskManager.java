package dravedor.erp.framework.task;

import java.util.List;

/**
 * 后台任务管理器接口
 */
public interface TaskManager {

	List<DataAreaTask> getTasks();

	void removeTask(DataAreaTask task);

	void removeTasks(String dataArea);
}
