package dravedor.erp.framework.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 后台任务管理器，保存各账套的后台任务
 */
public class TaskManagerImpl implements TaskManager {

	private final List<DataAreaTask> tasks = new CopyOnWriteArrayList<>();

	@Override
	public List<DataAreaTask> getTasks() {
		return new ArrayList<>(tasks);
	}

	@Override
	public void removeTask(DataAreaTask task) {
		tasks.remove(task);
	}

	@Override
	public void removeTasks(String dataArea) {
		tasks.removeIf(task -> dataArea.equals(task.getDataArea()));
	}
}
