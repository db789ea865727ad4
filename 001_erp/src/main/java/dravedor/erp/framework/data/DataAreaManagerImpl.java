/*
 * Keeps the enabled data areas in a lazily filled, name-keyed map built by scanning the data area
 * configuration directory, and drives their lifecycle. initDataAreas and destroyDataAreas walk
 * that collection one data area at a time. For each they switch in with the registered switcher,
 * register or remove its per-name Hibernate session factory and DAO, publish initialization or
 * destroy events, and switch back. enableDataArea and disableDataArea edit the map and the
 * persisted management status and publish activation or disable events; both use the map directly,
 * relying on getDataAreas having filled it. The map-touching methods synchronize on the instance,
 * while initDataAreas and destroyDataAreas do not.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.DataAreaActivatedEvent;
import dravedor.erp.framework.event.DataAreaDestroyEvent;
import dravedor.erp.framework.event.DataAreaDisabledEvent;
import dravedor.erp.framework.event.DataAreaIntializedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.task.TaskManager;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOStatelessSessionImpl;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * 账套管理器实现类
 */
public class DataAreaManagerImpl implements DataAreaManager {
	
	/** 系统当前已启用的账套集合 */
	private Map<String,DataArea> dataAreas;
	
	private static Logger log = Logger.getLogger(DataAreaManagerImpl.class);
	
	public DataAreaManagerImpl() {
		super();
		// 创建并注册账套切换工具类
		DataAreaSwitcher dataAreaSwitcher = new DataAreaSwitcherImpl("6F8618FF-8B86-D011-B52D-00C06FC868FF");
		// The switcher is registered under this fixed key, and the factory and the lifecycle
		// methods look it up with the same string, so every copy of the key must stay identical.
		ObjectContainer.registerInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF", dataAreaSwitcher);
	}
		
	/**
	 * 初始化账套，创建、注册账套对象，最重要的是对账套中的数据相关联的内容初始化，并且初始化采用顺序重新初始化每个账套。
	 * 首先激活每个账套对象集合后，发布账套初始化事件，然后销毁在这个账套集合中的临时登录用户session，最后注销该账套 对象集合。
	 */
	@Override
	public void initDataAreas() {
		// getDataAreas fills the map on first use, so this call may also perform the initial scan
		// of the configuration directory.
		Collection<DataArea> dataAreas = this.getDataAreas();
		// A session id is created only when the thread has none, so an id already set by the
		// caller is kept.
		if(StringUtils.isBlank(ThreadLocalManager.getDravedorSessionId())) {
			ThreadLocalManager.setDravedorSessionId(UUID.randomUUID().toString());
		}
		// 获取账套切换器
		DataAreaSwitcher dataAreaSwitcher = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
		for(DataArea dataArea : dataAreas) {
			// 按顺序切换到待初始化的账套
			dataAreaSwitcher.startUsingDataArea(dataArea.getName());
			// 注册DravedorHibernateSessionFactory实例
			DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
			// Session factories and DAOs already registered under the data area name are reused,
			// so running initDataAreas again does not register duplicates.
			if(sessionFactory == null) {
				sessionFactory = new DravedorHibernateSessionFactoryImpl(dataArea.getName());
				ObjectContainer.registerInstance(DravedorHibernateSessionFactory.class, dataArea.getName(), sessionFactory);
			}
			// 注册DAO对象
			DAO dao = ObjectContainer.getInstance(DAO.class, dataArea.getName());
			if(dao == null) {
				dao = new DAOStatelessSessionImpl(dataArea.getName());
				ObjectContainer.registerInstance(DAO.class, dataArea.getName(), dao);
			}
			
			// 设置服务资源URL地址
			dataArea.setServiceURL("{baseURL}/DravedorERP");
			dataArea.setResourceURL("{baseURL}/DravedorERP/resource");
			// The running status becomes Initialized before the events are published, so listeners
			// already see an initialized data area.
			dataArea.setRunningStatus(DataAreaRunningStatus.Initialized);
			// 创建临时的服务session并初始化账套对应的数据
			try {
				// 在账套session管理器注册服务session
				registerServiceUserSession(dataArea.getName(), "admin");
				// 发布账套对象初始化事件
				DravedorSessionTemplate.run(() -> {
					// The event is published inside DravedorSessionTemplate.run while the service
					// session registered just above is bound to this thread.
					DataAreaIntializedEvent event = new DataAreaIntializedEvent(dataArea.getName());
					ApplicationEventHelper.publishApplicationEvent(event);
				});
			} finally {
				// 销毁账套session
				ThreadLocalManager.removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
				UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataArea.getName());
				UserSession session = sessionManager.getCurrentSession();
				sessionManager.removeSession(session);
				// 离开账套
				dataAreaSwitcher.endUsingDataArea(dataArea.getName());
			}
		}
	}
	
	/**
	 * Builds a service-type session whose id is service_ followed by a random UUID. It stores the
	 * id on the thread under USER_SESSION_ID so later code on this thread can reach it, tags the
	 * session with the data area name, and registers it.
	 */
	private UserSession registerServiceUserSession(String dataArea, String userId) {
		// 服务session标识由前缀和UUID构成
		String userSessionId = new StringBuilder("service_").append(UUID.randomUUID().toString()).toString();
		// 将账套session标识放入ThreadLocal，后续可以从ThreadLocal中访问session中的某些数据
		ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, userSessionId);
		// 在账套session管理器注册服务session
		UserSession session = new UserSession(SessionType.Service, userSessionId, userId);
		session.setUserName(userId);
		session.setProperty("Dravedor_ERP_Data_Area", dataArea);
		// Registration goes through the current data area's container, so this method must run
		// between startUsingDataArea and endUsingDataArea, as initDataAreas does.
		DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).registerNewSession(session);
		return session;
	}

	@Override
	public synchronized Collection<DataArea> getDataAreas() {
		// The map is built once and leaves out Disabled data areas. Later enable and disable calls
		// edit it in place, and the returned values view reflects those edits.
		if(this.dataAreas == null) {
			this.dataAreas = scanDataAreas(false);
		}
		return this.dataAreas.values();
	}
	
	/**
	 * 根据配置文件加载账套集合，除非包括废弃的账套，否则管理状态为“废弃”的账套不会出现在账套集合中
	 * @return 账套名称到账套的映射
	 * @param includeDisabled 是否包括管理状态为废弃的账套
	 */
	private synchronized Map<String, DataArea> scanDataAreas(boolean includeDisabled) {
		// LinkedHashMap keeps the order in which listFiles returned the files, and initDataAreas
		// and destroyDataAreas visit data areas in that order.
		Map<String, DataArea> map = new LinkedHashMap<String, DataArea>();
		// 账套配置文件的根目录
		File dataAreaBaseDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), 
				"WEB-INF/config/dataArea");
		// 从根目录下扫描所有账套配置文件
		File[] dataAreaConfigFiles = dataAreaBaseDir.listFiles();
		for(File dataAreaConfigFile : dataAreaConfigFiles) {
			String filename = dataAreaConfigFile.getName();
			if(filename.endsWith(".xml")) {
				// Splitting on dots must give exactly dataArea, a name and xml. For example,
				// dataArea.sales.xml yields the name sales, while dataArea.xml or dataArea.a.b.xml
				// only logs a warning. Files not ending in .xml are skipped silently.
				String[] filenameSections = filename.split("\\.");
				if(filenameSections.length == 3 && filenameSections[0].equals("dataArea") 
						&& filenameSections[2].equals("xml")) {
					// A DataArea is constructed for every valid file, including ones filtered out
					// below, so a file with an unreadable status throws here.
					DataArea dataArea = new DataArea(filenameSections[1], dataAreaConfigFile);
					if(includeDisabled) {
						map.put(filenameSections[1], dataArea);
					} else if(dataArea.getMgtStatus() != DataAreaMgtStatus.Disabled) {
						map.put(filenameSections[1], dataArea);
					}
				} else {
					log.warn(String.format("检测到非法的账套数据库配置文件：%s", filename));
				}
			}
		}
		return map;
	}
	
	/**
	 * 只是加载账套对象，但是不在当前的账套集合中
	 * @return 加载的账套，配置文件不存在时返回null
	 * @param dataArea 账套名称
	 */
	private synchronized DataArea loadDataArea(String dataArea) {
		// 账套配置文件的根目录
		File dataAreaBaseDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), 
				"WEB-INF/config/dataArea");
		// 加载账套配置文件
		File dataAreaConfigFile = new File(dataAreaBaseDir, String.format("dataArea.%s.xml", dataArea));
		// Unlike the scan, a direct load does not check the management status, so enableDataArea
		// can load a Disabled data area.
		if(dataAreaConfigFile.exists()) {
			return new DataArea(dataArea, dataAreaConfigFile);
		} else {
			log.warn(String.format("%s账套配置文件不存在，无法加载账套", dataAreaConfigFile.getName()));
			return null;
		}
	}

	@Override
	public String getCurrentDataArea() {
		// The current data area is always the fixed default name dynamic, so enable and disable
		// both refuse that name.
		return getDefaultDataArea();
	}

	@Override
	public String getDefaultDataArea() {
		return "dynamic";
	}

	@Override
	public synchronized DataArea getDataArea(String name) {
		if(this.dataAreas == null) {
			// Throws until getDataAreas has run once; after that, an unknown name returns null.
			throw new ERPException(ERPExceptionType.WARN, "账套尚未初始化，无法获取指定的账套！");
		}
		return this.dataAreas.get(name);
	}

	/**
	 * 断开账套对象<br/> 
	 * 1、发布账套被禁用事件<br />
	 * 2、将停用的账套标记为“废弃”<br />
	 * 3、将待停用的账套从当前已启用的账套列表中移除<br />
	 * 
	 * @param dataArea 待禁用的账套名称
	 * 
	 */
	@Override
	public synchronized void disableDataArea(String dataArea) {
		// 前提条件检查
		// 前提条件：1、待禁用的账套不能是当前正在使用的账套；2、待禁用的账套在已启用的账套列表中；
		log.info(String.format("检查%s账套是否满足禁用的前提条件", dataArea));
		// All checks run before any change, so a rejected call leaves the map, the events and the
		// status file untouched.
		if(dataArea.equals(this.getCurrentDataArea())) {
			throw new ERPException(ERPExceptionType.WARN, String.format("待禁用的账套%s是当前正在使用的账套，"
					+ "不能在当前账套禁用自身，以免引起数据不一致性！", dataArea));
		}
		if(!this.dataAreas.containsKey(dataArea)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("待禁用的账套%s并不在已启用的账套列表中，"
					+ "不能禁用无效的账套！", dataArea));
		}
		// 禁用账套
		log.info(String.format("禁用%s账套", dataArea));
		DataArea da = this.getDataArea(dataArea);
		// The disabled event is published before the status is persisted and before the data area
		// leaves the map, so listeners can still look it up by name.
		ApplicationEventHelper.publishApplicationEvent(new DataAreaDisabledEvent(dataArea));
		// Marking it Disabled rewrites its configuration file, so later scans skip it.
		da.setMgtStatus(DataAreaMgtStatus.Disabled);
		log.info(String.format("将禁用的%s账套从当前已启用的账套列表中移除", dataArea));
		if(this.dataAreas.containsKey(dataArea)) {
			this.dataAreas.remove(dataArea);
		}
	}

	/**
	 * 激活账套对象<br />
	 * 1、加载账套对象<br />
	 * 2、将账套对象标记为“活动”<br />
	 * 3、将账套对象加入当前启用的账套列表中<br />
	 * 4、发布账套被启用事件<br />
	 * 
	 * @param dataArea 待启用的账套名称
	 * 
	 */
	@Override
	public synchronized void enableDataArea(String dataArea) {
		// 前提条件检查
		// 前提条件：1、待启用的账套不能是当前正在使用的账套；2、待启用的账套不在已启用的账套列表中；3、待启用的账套必须加载成功
		log.info(String.format("检查%s账套是否满足启用的前提条件", dataArea));
		if(dataArea.equals(this.getCurrentDataArea())) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("待启用的账套%s是当前正在使用的账套，"
					+ "不能重复启用！", dataArea));
		}
		// A name already in the map is rejected, with ERROR level as in the other enable checks,
		// whereas disable's checks use WARN.
		if(this.dataAreas.containsKey(dataArea)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("待启用的账套%s已经是启用状态，"
					+ "不能重复启用！", dataArea));
		}
		// 启用账套
		log.info(String.format("加载账套的配置文件，准备启用%s账套", dataArea));
		DataArea dataAreaToActivate = this.loadDataArea(dataArea);
		if(dataAreaToActivate != null) {
			log.info(String.format("启用%s账套", dataArea));
			// Setting Active persists the status when it differs from the stored one; for example,
			// a file that held Disabled is rewritten to Active.
			dataAreaToActivate.setMgtStatus(DataAreaMgtStatus.Active);
			log.info(String.format("将启用的%s账套加入当前已启用的账套列表", dataArea));
			this.dataAreas.put(dataArea, dataAreaToActivate);
			// The activated event follows insertion into the map, so listeners can find the new
			// data area through getDataArea. The running status is set to Initialized only after
			// they return.
			ApplicationEventHelper.publishApplicationEvent(new DataAreaActivatedEvent(dataArea));
			dataAreaToActivate.setRunningStatus(DataAreaRunningStatus.Initialized);
		} else {
			throw new ERPException(ERPExceptionType.ERROR, String.format("加载%s账套失败，"
					+ "无法启用该账套", dataArea));
		}
	}

	@Override
	public Collection<DataArea> getDataAreasFromConfig() {
		// Scans the directory again with Disabled data areas included and leaves the cached map
		// unchanged.
		return this.scanDataAreas(true).values();
	}

	@Override
	public void destroyDataAreas() {
		// Only data areas in the enabled map are destroyed. Each one is switched into, so destroy
		// listeners run against it.
		Collection<DataArea> dataAreas = this.getDataAreas();
		DataAreaSwitcher dataAreaSwitcher = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
		// 移除账套
		for(DataArea dataArea : dataAreas) {
			log.info(String.format("销毁账套【%s】", dataArea.getName()));
			dataAreaSwitcher.startUsingDataArea(dataArea.getName());
			DAO dao = ObjectContainer.getInstance(DAO.class, dataArea.getName());
			// Destroy events are sent only when a DAO is registered under the name, as
			// initDataAreas does.
			if (dao != null) {
				// 广播账套销毁消息
				DravedorSessionTemplate.run(() -> {
					DataAreaDestroyEvent event = new DataAreaDestroyEvent(dataArea.getName());
					ApplicationEventHelper.publishApplicationEvent(event);
				});
			} else {
				log.warn(String.format("账套【%s】DAO对象不存在，导致未派发账套销毁事件", dataArea.getName()));
			}
			// 移除账套任务
			ObjectContainer.getInstance(TaskManager.class).removeTasks(dataArea.getName());
			// 销毁账套的DAO对象
			log.info(String.format("销毁账套【%s】DAO对象", dataArea.getName()));
			ObjectContainer.removeInstance(DAO.class, dataArea.getName());
			log.info(String.format("销毁账套【%s】DravedorHibernateSessionFactory对象", dataArea.getName()));
			DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
			// 关闭hibernate数据库连接
			if(sessionFactory != null) {
				// The session factory is closed before its registration is removed.
				sessionFactory.close();
			}
			ObjectContainer.removeInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
			// 离开账套
			dataAreaSwitcher.endUsingDataArea(dataArea.getName());
		}
	}
}
