package dravedor.erp.framework.task;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 后台任务管理器，保存并在自己的线程中运行各账套的后台任务
 */
public class TaskManagerImpl implements TaskManager {

	private static Logger log = Logger.getLogger(TaskManagerImpl.class);

	private final List<DataAreaTask> tasks = new CopyOnWriteArrayList<>();

	/** 周期任务的调度结果，移除任务时取消 */
	private final Map<DataAreaTask, Future<?>> periodicFutures = new ConcurrentHashMap<>();

	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, runnable -> {
		Thread thread = new Thread(runnable, "DataAreaTask");
		thread.setDaemon(true);
		return thread;
	});

	@Override
	public List<DataAreaTask> getTasks() {
		return new ArrayList<>(tasks);
	}

	@Override
	public void startTask(DataAreaTask task, TaskMode taskMode, long period) {
		task.taskMode = taskMode;
		UserSession caller = UserSession.current();
		if (caller != null) {
			task.setCallerUserId(caller.getUserId());
			task.setCallerUserSessionId(caller.getUserSessionId());
		}
		task.setCallerThreadId(String.valueOf(Thread.currentThread().getId()));
		task.setStartTime(System.currentTimeMillis());
		task.setDataArea(DataAreaObjectContainer.getCurrentDataArea());
		tasks.add(task);
		log.info(String.format("账套【%s】启动%s后台任务【%s】", task.getDataArea(), taskMode, task.getTaskName()));
		if (taskMode == TaskMode.Periodic) {
			periodicFutures.put(task, executor.scheduleWithFixedDelay(() -> execute(task), 0, period, TimeUnit.MILLISECONDS));
		} else {
			executor.execute(() -> execute(task));
		}
	}

	/**
	 * 执行一次任务，结束后注销本次执行的服务会话并清除线程变量
	 */
	private void execute(DataAreaTask task) {
		try {
			task.run();
		} catch (Throwable e) {
			log.warn(String.format("后台任务【%s】执行错误", task.getTaskName()), e);
		} finally {
			UserSessionManager userSessionManager = ObjectContainer.getInstance(UserSessionManager.class, task.getDataArea());
			if (userSessionManager != null) {
				userSessionManager.removeSession(userSessionManager.getCurrentSession());
			}
			ThreadLocalManager.clear();
		}
	}

	@Override
	public void removeTask(DataAreaTask task) {
		tasks.remove(task);
		Future<?> future = periodicFutures.remove(task);
		if (future != null) {
			future.cancel(false);
		}
	}

	@Override
	public void removeTasks(String dataArea) {
		for (DataAreaTask task : tasks) {
			if (dataArea.equals(task.getDataArea())) {
				task.taskStatus = TaskStatus.Cancelled;
				removeTask(task);
			}
		}
	}
}
