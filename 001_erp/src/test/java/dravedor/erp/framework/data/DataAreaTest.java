package dravedor.erp.framework.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.ServerStarter;
import dravedor.erp.framework.core.Command;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.ServiceGuard;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.TransactionRollbackNotifyException;
import dravedor.erp.framework.fastjson.FastJsonUtils;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInsertEvent;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataAreaTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ServerStarter starter;

	private static UserSession initializingSession;

	private static final List<String> events = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		starter = new ServerStarter(folder.getRoot()).withModel("ent")
				.withClass("ent", "dravedor.erp.layers.ent.tables.Customer", "package dravedor.erp.layers.ent.tables;"
						+ "public class Customer extends dravedor.erp.gotmodel.table.DravedorRecord {"
						+ " private String code; private java.math.BigDecimal creditLimit;"
						+ " public String getCode() { return code; } public void setCode(String code) { this.code = code; }"
						+ " public java.math.BigDecimal getCreditLimit() { return creditLimit; }"
						+ " public void setCreditLimit(java.math.BigDecimal creditLimit) { this.creditLimit = creditLimit; }"
						+ " private java.sql.Date openDate; public java.sql.Date getOpenDate() { return openDate; }"
						+ " public void setOpenDate(java.sql.Date openDate) { this.openDate = doFormat_Date(openDate); } }");
		starter.register();
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<dravedor.erp.framework.event.DataAreaIntializedEvent>() {
			@Override
			public void onApplicationEvent(dravedor.erp.framework.event.DataAreaIntializedEvent event) {
				if ("dynamic".equals(event.getDataArea())) {
					initializingSession = UserSession.current();
				}
			}
		});
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<DravedorRecordBeforeInsertEvent>() {
			@Override
			public void onApplicationEvent(DravedorRecordBeforeInsertEvent event) {
				events.add("before:" + event.getRecord().getRecId());
			}
		});
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<DravedorRecordAfterInsertEvent>() {
			@Override
			public void onApplicationEvent(DravedorRecordAfterInsertEvent event) {
				events.add("after:" + (event.getRecord().getRecId() != null));
			}
		});
		starter.init();
	}

	@AfterClass
	public static void stop() {
		starter.stop();
	}

	private static DravedorRecord newCustomer(String code) {
		try {
			DravedorRecord customer = (DravedorRecord) ObjectContainer.getInstance(LayerClassLocator.class)
					.getLayerClass(LayerClassType.Table, "Customer").getDeclaredConstructor().newInstance();
			customer.getClass().getMethod("setCode", String.class).invoke(customer, code);
			customer.getClass().getMethod("setCreditLimit", BigDecimal.class).invoke(customer, new BigDecimal("100.50"));
			customer.getClass().getMethod("setOpenDate", java.sql.Date.class).invoke(customer, (Object) null);
			return customer;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object selectCode(long recId) {
		return ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession()
				.getSQLQuery("select Code from Customer where RecId = " + recId).uniqueResult();
	}

	private static int committedCount(String code) throws Exception {
		return committedCount("test", code);
	}

	/** 另一个数据库连接所见的记录数，即已提交的数据 */
	private static int committedCount(String database, String code) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + database, "root", "");
				ResultSet resultSet = connection.createStatement().executeQuery("select count(*) from Customer where Code = '" + code + "'")) {
			resultSet.next();
			return resultSet.getInt(1);
		}
	}

	@Test
	public void dynamicIsInitialisedWithAServiceSessionThatIsGoneAfterwards() {
		assertEquals(DataAreaRunningStatus.Initialized, ObjectContainer.getInstance(DataAreaManager.class).getDataArea("dynamic").getRunningStatus());
		assertEquals(SessionType.Service, initializingSession.getSessionType());
		assertEquals("dynamic", initializingSession.getProperty("Dravedor_ERP_Data_Area"));
		assertNull(ObjectContainer.getInstance(UserSessionManager.class, "dynamic").getSession(initializingSession.getUserSessionId()));
	}

	@Test
	public void recordIsInsertedUpdatedAndDeletedWithItsEvents() throws Exception {
		String code = UUID.randomUUID().toString();
		DravedorSessionTemplate.run(() -> {
			try {
				DravedorRecord customer = newCustomer(code);
				events.clear();
				customer.insert();
				assertEquals("[before:null, after:true]", events.toString());
				long recId = customer.getRecId();
				assertEquals(code, selectCode(recId));

				customer.getClass().getMethod("setCode", String.class).invoke(customer, code + "!");
				customer.update();
				assertEquals(code + "!", selectCode(recId));
				DravedorRecord loaded = DataAreaHelper.getInstance(DAO.class).load(customer.getClass(), recId);
				assertEquals(new BigDecimal("100.50"), loaded.getClass().getMethod("getCreditLimit").invoke(loaded));
				assertEquals(customer.getRecVersion(), loaded.getRecVersion());
				// 存储为1900-01-01的日期空值，读回后仍是空值常量
				assertTrue(FastJsonUtils.toJSONString(loaded.castToMap()).contains("\"OpenDate\":\"\""));

				customer.delete();
				assertNull(selectCode(recId));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	public void nestedTransactionsCommitOnceAndRollbackUndoes() throws Exception {
		String code = UUID.randomUUID().toString();
		DravedorSessionTemplate.run(() -> {
			try {
				DravedorRecord customer = newCustomer(code);
				DravedorSession.ttsbegin();
				DravedorSession.ttsbegin();
				customer.insert();
				DravedorSession.ttscommit();
				assertEquals(0, committedCount(code));
				DravedorSession.ttscommit();
				assertEquals(1, committedCount(code));
				customer.delete();

				DravedorSession.ttsbegin();
				newCustomer(code + "!").insert();
				try {
					DravedorSession.ttsrollback();
					fail();
				} catch (TransactionRollbackNotifyException expected) {
				}
				assertEquals(0, committedCount(code + "!"));
				try {
					DravedorSession.ttscommit();
					fail();
				} catch (ERPException expected) {
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	public void templateRollsBackAndReportsASessionLeftInATransaction() throws Exception {
		String code = UUID.randomUUID().toString();
		try {
			DravedorSessionTemplate.run(() -> {
				DravedorSession.ttsbegin();
				newCustomer(code).insert();
			});
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage().contains("未提交事务"));
		}
		assertEquals(0, committedCount(code));
		assertNull(ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession());
	}

	@Test
	public void acquireConnectionIdIsTheDatabaseConnectionId() {
		DravedorSessionTemplate.run(() -> {
			DravedorSession session = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
			assertNull(session.acquireConnectionId());
			DravedorSession.ttsbegin();
			assertEquals(session.getSQLQuery("select connection_id()").uniqueResult().toString(), session.acquireConnectionId());
			DravedorSession.ttscommit();
		});
	}

	@Test
	public void commitThatFailsAtTheDatabaseLeavesNoTransactionBehind() {
		DravedorSessionTemplate.run(() -> {
			DravedorSession session = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
			DravedorSession.ttsbegin();
			newCustomer(UUID.randomUUID().toString()).insert();
			// 事务所用的数据库连接丢失
			try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "")) {
				connection.createStatement().execute("kill " + session.acquireConnectionId());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			try {
				DravedorSession.ttscommit();
				fail();
			} catch (RuntimeException expected) {
			}
			assertFalse(session.existsTransaction());
			DravedorSession.ttsbegin();
			DravedorSession.ttscommit();
		});
	}

	@Test
	public void createdDataAreaIsEnabledThenDisabledAndEnabledThroughItsFile() throws Exception {
		DataAreaManager dataAreaManager = ObjectContainer.getInstance(DataAreaManager.class);
		ObjectContainer.getInstance(DataAreaFactory.class).createDataArea("demo2", "演示2", "jdbc:mysql://127.0.0.1:3306/test", "root", "");
		File file = new File(starter.home, "Project/Server/DravedorERP/WEB-INF/config/dataArea/dataArea.demo2.xml");
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(">demo2<"));
		assertNotNull(dataAreaManager.getDataArea("demo2"));
		assertNotNull(ObjectContainer.getInstance(DAO.class, "demo2"));

		dataAreaManager.disableDataArea("demo2");
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(">Disabled<"));
		assertNull(dataAreaManager.getDataArea("demo2"));
		assertNull(ObjectContainer.getInstance(DAO.class, "demo2"));
		assertEquals(2, dataAreaManager.getDataAreasFromConfig().size());

		dataAreaManager.enableDataArea("demo2");
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(">Active<"));
		String code = UUID.randomUUID().toString();
		insertIn("demo2", code);
		assertEquals(1, committedCount(code));

		for (Runnable change : new Runnable[] { () -> dataAreaManager.disableDataArea("dynamic"), () -> dataAreaManager.enableDataArea("dynamic") }) {
			try {
				change.run();
				fail();
			} catch (ERPException expected) {
			}
		}
	}

	private static void insertIn(String dataArea, String code) {
		DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
		switcher.startUsingDataArea(dataArea);
		try {
			DravedorSessionTemplate.run(() -> newCustomer(code).insert());
		} finally {
			switcher.endUsingDataArea(dataArea);
		}
	}

	/** 表Customer已存在于同一服务器的数据库test中，仍须在新账套的数据库中创建 */
	@Test
	public void dataAreaCreatedAtRunTimeStoresRecordsInItsOwnDatabaseAndAcceptsALogin() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "")) {
			connection.createStatement().execute("drop database if exists dravedor_third");
			connection.createStatement().execute("create database dravedor_third");
		}
		ObjectContainer.getInstance(DataAreaFactory.class).createDataArea("third", "Third", "jdbc:mysql://127.0.0.1:3306/dravedor_third", "root", "");
		assertEquals(DataAreaRunningStatus.Initialized, ObjectContainer.getInstance(DataAreaManager.class).getDataArea("third").getRunningStatus());
		String code = UUID.randomUUID().toString();
		insertIn("third", code);
		assertEquals(1, committedCount("dravedor_third", code));
		assertEquals(0, committedCount(code));

		UserSession session = ObjectContainer.getInstance(UserSessionService.class).login("admin", "admin123", null, "third");
		ThreadLocalManager.removeProperty("X-Access-Token");
		assertEquals("admin", ObjectContainer.getInstance(UserSessionManager.class, "third").getSession(session.getUserSessionId()).getUserId());
	}

	public interface CustomerService {
		void insertAndFail(String code);
	}

	public static class CustomerServiceImpl implements CustomerService {
		@Override
		@Transactional
		public void insertAndFail(String code) {
			newCustomer(code).insert();
			throw new ERPException("插入后失败");
		}
	}

	@Test
	public void transactionalServiceMethodThatThrowsLeavesNoRow() throws Exception {
		ObjectContainer.registerInstance(CustomerService.class, new CustomerServiceImpl());
		Command command = new Command().appendArg(UUID.randomUUID().toString());
		command.className = CustomerService.class.getName();
		command.methodName = "insertAndFail";
		ServiceGuard.ensureFrameworkPolicy("admin", "dynamic");
		try {
			ServiceDispatcher.callWithCommand(command);
			fail();
		} catch (ERPException expected) {
		} finally {
			ObjectContainer.getInstance(UserSessionManager.class, "dynamic").removeSession(UserSession.current());
			ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea("dynamic");
		}
		assertEquals(0, committedCount((String) command.argValue.get(0)));
	}

	@Test
	public void dataAreaItemsAndInstancesFollowTheSwitchedDataArea() {
		DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
		DataAreaHelper.put("item", "dynamic");
		switcher.startUsingDataArea("other");
		assertNull(DataAreaHelper.get("item"));
		assertNull(DataAreaHelper.getInstance(DAO.class));
		switcher.startUsingDataArea("dynamic");
		assertEquals("dynamic", DataAreaHelper.get("item"));
		switcher.endUsingDataArea("dynamic");
		assertFalse("dynamic".equals(DataAreaHelper.get("item")));
		switcher.endUsingDataArea("other");
		assertEquals("dynamic", DataAreaHelper.get("item"));
		assertNotNull(DataAreaHelper.getInstance(DAO.class));
		DataAreaHelper.remove("item");
	}
}
