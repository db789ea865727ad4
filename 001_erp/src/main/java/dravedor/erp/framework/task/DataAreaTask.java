/*
 * Base for background tasks that run business logic inside one data area under their own service
 * identity. setDataArea assigns the data area and derives a service id from the class name, the
 * ids of tasks already in that data area's TaskManager, and a random UUID. Each run registers that
 * id as user and session through ServiceGuard, counts the execution, and invokes runTask inside
 * DravedorSessionTemplate.supply. The status moves from Running to Stopped, or to Error with the
 * exception message kept. One-time tasks remove themselves from the TaskManager and drop the
 * current user session when they stop or fail.
 */
package dravedor.erp.framework.task;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceGuard;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.List;
import java.util.UUID;

/**
 * 账套任务，所有运行业务的后台任务继承此类。
 * <p>
 * {@link #run()} 在会话模板中调用 {@link #runTask()}，并记录执行时间、次数和异常。<br/>
 *
 */
public abstract class DataAreaTask extends DravedorTask {

	/** 账套id */
	private String dataArea;

	/** 后台任务的用户id */
	private String userId;

	/** 后台任务的会话id */
	private String userSessionId;

	/** 调用后台任务的用户id */
	private String callerUserId;

	/** 调用后台任务的用户会话id */
	private String callerUserSessionId;

	/** 调用后台任务的线程id */
	private String callerThreadId;

	/** 启动后台任务调用时间 */
	private long startTime;

	/** 记录后台任务id(上下文内唯一) */
	private String serviceId;

	/** 记录后台任务最近执行时间 */
	private long lastExecutedTime;

	/** 后台任务执行次数，每执行一次加1 */
	private long executedCounts = 0;

	/** 记录后台任务异常 */
	private String lastException;

	/** 后台任务名称，默认为类的全名 */
	private String taskName;

	/**
	 * 构造函数
	 */
	public DataAreaTask() {

	}

	/**
	 * 构造函数
	 * 
	 * @param taskName
	 *            后台任务名称
	 */
	public DataAreaTask(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * 实现{@link Runnable}接口的 run 方法作为后台任务定时循环调用
	 */
	@Override
	public final void run() {
		// beginTask sets up the service identity first, so the time and counter below are updated
		// only if it succeeds.
		beginTask();
		lastExecutedTime = System.currentTimeMillis();
		// Counted before runTask, so runs that fail are included.
		executedCounts++;
		// Any throwable from runTask marks the task Error and records only its message before it
		// is rethrown.
		DravedorSessionTemplate.supply(() -> {
			try {
				runTask();
				return null;
			} catch (Throwable e) {
				setTaskStatus(TaskStatus.Error);
				lastException = e.getMessage();
				throw e;
			}
		});
		// A Stopped status here does not overwrite Cancelled; see setTaskStatus.
		endTask();
	}

	/**
	 * 获取后台任务id（上下文内唯一）
	 *
	 * @return 返回后台任务id
	 */
	public String getServiceId() {
		return this.serviceId;
	}

	/**
	 * 生成后台任务id(上下文内唯一)
	 */
	private synchronized void generateServiceId() {
		// The id is generated once; later calls to setDataArea keep the first one.
		if (this.serviceId == null) {
			String serviceId = getClass().getSimpleName();
			// Anonymous classes have an empty simple name, so the base class name is used instead.
			if (serviceId == null || "".equals(serviceId.trim())) {
				serviceId = DataAreaTask.class.getSimpleName();
			}
			StringBuilder serviceIdBuilder = new StringBuilder("service_").append(serviceId);
			// On a clash, counters are appended cumulatively, e.g. service_Foo, then
			// service_Foo_1, then service_Foo_1_2, until no task in the same TaskManager reports
			// that id.
			if (serviceIdExists(serviceIdBuilder.toString())) {
				int i = 0;
				do {
					i++;
					serviceIdBuilder.append("_").append(i);
				} while (serviceIdExists(serviceIdBuilder.toString()));
			}
			// 截断名称部分，使截断后的id保留UUID的前12位
			this.serviceId = serviceIdBuilder.length() > 19 ? serviceIdBuilder.substring(0, 19) : serviceIdBuilder.toString();
			this.serviceId += UUID.randomUUID();
			if (this.serviceId.length() > 32)
				this.serviceId = this.serviceId.substring(0, 31);
		}
	}

	/**
	 * 检查后台任务id是否已存在
	 *
	 * @param id
	 *            指定后台任务id
	 * @return 返回id是否存在
	 */
	private boolean serviceIdExists(String id) {
		// Only tasks in this task's own data area are compared, so ids need to be distinct only
		// within it.
		TaskManager tmgr = ObjectContainer.getInstance(TaskManager.class, dataArea);
		List<DataAreaTask> dats = tmgr.getTasks();
		for (DataAreaTask dat : dats) {
			if (id.equals(dat.getServiceId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void beginTask() {
		// Each run gets a fresh thread session id, and the service id serves as both user id and
		// user session id.
		ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, UUID.randomUUID().toString());
		setTaskStatus(TaskStatus.Running);
		setUserId(getServiceId());
		setUserSessionId(getServiceId());
		ServiceGuard.ensureFrameworkPolicy(getServiceId(), getDataArea());
	}

	@Override
	protected void endTask() {
		setTaskStatus(TaskStatus.Stopped);
	}

	/**
	 * Package-private; attaching a task to a data area also fixes its service id.
	 */
	void setDataArea(String dataArea) {
		this.dataArea = dataArea;
		generateServiceId();
	}

	protected String getDataArea() {
		return dataArea;
	}

	private void setTaskStatus(TaskStatus ts) {
		// Initializing cannot be set through this method.
		if (ts == TaskStatus.Initializing)
			throw new ERPException(ERPExceptionType.WARN, String.format("不允许手动将后台任务设置为%s状态！", ts));
		// A Cancelled task stays Cancelled when it finishes normally; Error still overwrites it.
		if (!(ts == TaskStatus.Stopped && this.taskStatus == TaskStatus.Cancelled))
			this.taskStatus = ts;
		// Checked against the requested status, so a one-time task is also cleaned up when Stopped
		// is ignored after a cancel.
		if ((ts == TaskStatus.Stopped || ts == TaskStatus.Error) && taskMode == TaskMode.Onetime) {
			ObjectContainer.getInstance(TaskManager.class, dataArea).removeTask(this);

			UserSessionManager usm = ObjectContainer.getInstance(UserSessionManager.class, dataArea);
			UserSession session = usm.getCurrentSession();
			usm.removeSession(session);
		}
	}

	void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * 获取后台任务的用户id
	 *
	 * @return 返回后台任务的用户id
	 */
	public String getUserId() {
		return this.userId;
	}

	void setUserSessionId(String userSessionId) {
		this.userSessionId = userSessionId;
	}

	/**
	 * 获取后台任务的用户会话id
	 *
	 * @return 返回后台任务的用户会话id
	 */
	public String getUserSessionId() {
		return this.userSessionId;
	}

	void setCallerUserId(String callerUserId) {
		this.callerUserId = callerUserId;
	}

	/**
	 * 获取调用后台任务的用户id
	 *
	 * @return 返回调用后台任务的用户id
	 */
	public String getCallerUserId() {
		return this.callerUserId;
	}

	void setCallerUserSessionId(String callerUserSessionId) {
		this.callerUserSessionId = callerUserSessionId;
	}

	/**
	 * 获取调用后台任务的用户会话id
	 *
	 * @return 返回调用后台任务的用户会话id
	 */
	public String getCallerUserSessionId() {
		return this.callerUserSessionId;
	}

	void setCallerThreadId(String callerThreadId) {
		this.callerThreadId = callerThreadId;
	}

	/**
	 * 获取调用后台任务的线程id
	 *
	 * @return 返回调用后台任务的线程id
	 */
	public String getCallerThreadId() {
		return this.callerThreadId;
	}

	void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * 获取调用后台任务的时间
	 *
	 * @return 返回调用后台任务的时间
	 */
	public long getStartTime() {
		return this.startTime;
	}

	/**
	 * 获取后台任务最近执行时间
	 *
	 * @return 返回后台任务最近执行时间
	 */
	public long getLastExecutedTime() {
		return this.lastExecutedTime;
	}

	/**
	 * 获取后台任务累计执行次数
	 *
	 * @return 返回后台任务累计执行次数
	 */
	public long getExecutedCounts() {
		return this.executedCounts;
	}

	/**
	 * 获取后台任务名称，未指定时为类的全名
	 *
	 * @return 返回后台任务名称
	 */
	public String getTaskName() {
		// Falls back to the fully qualified class name when no name was given to the constructor.
		if (this.taskName == null)
			return this.getClass().getName();
		return this.taskName;
	}

	/**
	 * 获取后台任务最后一次抛出异常
	 *
	 * @return 若执行过程中抛出了异常，获取其内容
	 */
	public String getLastException() {
		return this.lastException;
	}
}
