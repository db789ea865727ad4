package dravedor.erp.framework.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import dravedor.erp.ServerStarter;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaskManagerTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ServerStarter starter;

	/** 记下每次执行时的当前会话，指定了失败信息时抛出异常 */
	private static class RecordingTask extends DataAreaTask {

		private final List<UserSession> sessions = new CopyOnWriteArrayList<>();

		private final String failure;

		RecordingTask(String failure) {
			this.failure = failure;
		}

		@Override
		protected void runTask() {
			sessions.add(UserSession.current());
			if (failure != null) {
				throw new IllegalStateException(failure);
			}
		}
	}

	/** 类名较长的任务 */
	private static class RecordingTaskWithALongName extends RecordingTask {

		RecordingTaskWithALongName() {
			super(null);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		starter = new ServerStarter(folder.getRoot());
		starter.start();
	}

	@AfterClass
	public static void stop() {
		starter.stop();
	}

	private static TaskManager taskManager() {
		return ObjectContainer.getInstance(TaskManager.class, "dynamic");
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void periodicTaskRunsRepeatedlyUnderAServiceSession() throws Exception {
		RecordingTask task = new RecordingTask(null);
		taskManager().startTask(task, TaskMode.Periodic, 20);
		await(() -> task.sessions.size() >= 2);
		taskManager().removeTasks("dynamic");
		assertTrue(task.getExecutedCounts() >= 2);
		assertEquals("dynamic", task.getDataArea());
		assertEquals(SessionType.Service, task.sessions.get(1).getSessionType());
		assertEquals(task.getServiceId(), task.sessions.get(1).getUserId());
		assertTrue(taskManager().getTasks().isEmpty());
	}

	@Test
	public void oneTimeTaskIsRemovedWithItsSessionWhenItEnds() throws Exception {
		RecordingTask task = new RecordingTask(null);
		taskManager().startTask(task, TaskMode.Onetime, 0);
		await(() -> !taskManager().getTasks().contains(task));
		UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class, "dynamic");
		await(() -> sessionManager.getSession(task.sessions.get(0).getUserSessionId()) == null);
		assertEquals(1, task.getExecutedCounts());
		assertEquals(TaskStatus.Stopped, task.getTaskStatus());
	}

	@Test
	public void tasksOfOneClassGetTheirOwnServiceIds() {
		RecordingTask first = new RecordingTaskWithALongName();
		RecordingTask second = new RecordingTaskWithALongName();
		taskManager().startTask(first, TaskMode.Onetime, 0);
		taskManager().startTask(second, TaskMode.Onetime, 0);
		assertNotEquals(first.getServiceId(), second.getServiceId());
	}

	@Test
	public void failingTaskRecordsItsExceptionAndErrorStatus() throws Exception {
		RecordingTask task = new RecordingTask("任务失败");
		taskManager().startTask(task, TaskMode.Onetime, 0);
		await(() -> task.getLastException() != null);
		assertEquals("任务失败", task.getLastException());
		assertEquals(TaskStatus.Error, task.getTaskStatus());
		taskManager().removeTask(task);
	}
}
