package dravedor.erp.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.ServerStarter;
import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactoryImpl;
import dravedor.erp.framework.configuration.ConfigurationMode;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.configuration.ConfigurationWriterImpl;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaFactory;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.UserSessionDestroyedEvent;
import dravedor.erp.framework.event.UserSessionEventListener;
import dravedor.erp.framework.security.LoginHelper;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceControllerTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ServerStarter starter;

	private static String url;

	/** 如浏览器一样保留Cookie（JSESSIONID） */
	private static final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	private static final List<String> destroyedUsers = new ArrayList<>();

	private static final String DATA_AREAS = "{\"classType\":\"service\",\"className\":\"dravedor.erp.framework.services.DataAreaService\",\"methodName\":\"getDataAreas\"}";

	private static final String LIST_ATTACHMENTS = "{\"classType\":\"service\",\"className\":\"dravedor.erp.gotmodel.services.AttachmentService\","
			+ "\"methodName\":\"listAttachments\",\"argType\":[\"String\"],\"argValue\":[\"docs\"]}";

	@BeforeClass
	public static void start() throws Exception {
		starter = new ServerStarter(folder.getRoot());
		File configFile = new File(starter.home, "Project/Server/DravedorERP/WEB-INF/config/Config.xml");
		Configuration configuration = new ConfigurationFactoryImpl().buildConfiguration(configFile, ConfigurationMode.Editable);
		configuration.getSection("security-configuration").setProperty("dravedor.framework.security.extension_user_session_provider",
				"dravedor.erp.framework.security.UserFileExtensionUserSessionProvider");
		new ConfigurationWriterImpl().writeConfiguration(configuration, configFile);
		url = starter.startTomcat(() -> ApplicationEventHelper.addApplicationListener(new UserSessionEventListener() {
			@Override
			protected void onUserSessionDestroyed(UserSessionDestroyedEvent e) {
				destroyedUsers.add(e.getUserSession().getUserId());
			}
		})) + "/ServiceController";
	}

	@AfterClass
	public static void stop() {
		starter.stop();
	}

	private static JSONObject post(String body, String... header) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body));
		if (header.length > 0) {
			request.header(header[0], header[1]);
		}
		return JSON.parseObject(client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	private static JSONObject login(String userId, String password) throws Exception {
		return login(userId, password, "dynamic");
	}

	private static JSONObject login(String userId, String password, String dataArea) throws Exception {
		return post("{\"classType\":\"service\",\"className\":\"dravedor.erp.framework.services.UserSessionService\",\"methodName\":\"login\","
				+ "\"argType\":[\"String\",\"String\",\"Object\",\"String\"],\"argValue\":[\"" + userId + "\",\"" + password + "\",{\"ip\":\"127.0.0.1\"},\"" + dataArea + "\"]}");
	}

	private static ConfigurationSection section(String name) {
		return ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection(name);
	}

	@Test
	public void dataAreasAreListedBeforeLogin() throws Exception {
		JSONObject response = post(DATA_AREAS);
		assertEquals(0, response.getIntValue("status"));
		assertEquals("dynamic", response.getJSONObject("result").getString("dynamic"));
	}

	@Test
	public void loginAnswersTheSessionAndRefusesAWrongPasswordOrALockedUser() throws Exception {
		JSONObject response = login("admin", "admin123");
		assertEquals(0, response.getIntValue("status"));
		assertEquals("admin", response.getJSONObject("result").getString("userId"));
		assertEquals("[\"admin\"]", response.getJSONObject("result").getJSONArray("userGroups").toJSONString());

		response = login("admin", "wrong");
		assertEquals(1, response.getIntValue("status"));
		assertTrue(response.getString("msg").contains("用户名或密码错误"));
		assertEquals(1, login("locked", "locked123").getIntValue("status"));
	}

	@Test
	public void loginOnAnExistingContainerSessionChangesItsId() throws Exception {
		login("admin", "admin123");
		String before = jsessionId();
		login("admin", "admin123");
		assertNotEquals(before, jsessionId());
	}

	private static String jsessionId() {
		return ((CookieManager) client.cookieHandler().get()).getCookieStore().getCookies().stream()
				.filter(cookie -> "JSESSIONID".equals(cookie.getName())).findFirst().get().getValue();
	}

	@Test
	public void businessCallNeedsALoginToken() throws Exception {
		assertEquals(2, post(LIST_ATTACHMENTS).getIntValue("status"));
		String token = login("admin", "admin123").getJSONObject("result").getString("userSessionId");
		assertEquals(0, post(LIST_ATTACHMENTS, "X-Access-Token", token).getIntValue("status"));
		assertEquals(0, post(LIST_ATTACHMENTS, "X-Extension-Token", "admin-token").getIntValue("status"));
		assertEquals(2, post(LIST_ATTACHMENTS, "X-Extension-Token", "bad-token").getIntValue("status"));
	}

	@Test
	public void longResultIsCompressed() throws Exception {
		section("web-configuration").setProperty("dravedor.framework.web.jsoncompress_length", "5");
		try {
			JSONObject response = post(DATA_AREAS);
			assertTrue(response.getBooleanValue("compress"));
			byte[] zipped = Base64.getDecoder().decode(response.getString("result"));
			assertEquals("{\"dynamic\":\"dynamic\"}", IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(zipped)), StandardCharsets.UTF_8));
		} finally {
			section("web-configuration").setProperty("dravedor.framework.web.jsoncompress_length", "0");
		}
	}

	@Test
	public void malformedRequestIsRefused() throws Exception {
		JSONObject response = post("{not a command");
		assertEquals(1, response.getIntValue("status"));
		assertTrue(response.getString("msg").contains("不符合通信规范"));
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		String token = login("admin", "admin123").getJSONObject("result").getString("userSessionId");
		destroyedUsers.clear();
		assertEquals(0, post("{\"classType\":\"service\",\"className\":\"dravedor.erp.framework.services.UserSessionService\",\"methodName\":\"logout\"}",
				"X-Access-Token", token).getIntValue("status"));
		assertEquals("[admin]", destroyedUsers.toString());
		assertEquals(2, post(LIST_ATTACHMENTS, "X-Access-Token", token).getIntValue("status"));
		assertNull(ObjectContainer.getInstance(UserSessionManager.class, "dynamic").getSession(token));
	}

	public interface DataAreaProbe {
		String currentDataArea();
	}

	/** north的用户会话保存在north自身的数据库中（JDBC存储） */
	@Test
	public void sessionOfAnotherDataAreaIsKeptAndUsedInThatDataArea() throws Exception {
		ObjectContainer.registerInstance(DataAreaProbe.class, (DataAreaProbe) DataAreaObjectContainer::getCurrentDataArea);
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "")) {
			connection.createStatement().execute("create database if not exists dravedor_north");
		}
		section("session-configuration").setProperty("dravedor.framework.security.session.store", "JDBC");
		try {
			ObjectContainer.getInstance(DataAreaFactory.class).createDataArea("north", "North", "jdbc:mysql://127.0.0.1:3306/dravedor_north", "root", "");
			String token = login("admin", "admin123", "north").getJSONObject("result").getString("userSessionId");
			JSONObject response = post("{\"classType\":\"service\",\"className\":\"" + DataAreaProbe.class.getName() + "\",\"methodName\":\"currentDataArea\"}",
					"X-Access-Token", token);
			assertEquals("north", response.getString("result"));
		} finally {
			section("session-configuration").setProperty("dravedor.framework.security.session.store", "Memory");
			ObjectContainer.getInstance(DataAreaManager.class).disableDataArea("north");
		}
	}

	@Test
	public void byteArrayArgumentIsSentAsBase64AndServedBack() throws Exception {
		String token = login("admin", "admin123").getJSONObject("result").getString("userSessionId");
		String path = "attachments/docs/" + UUID.randomUUID() + ".txt";
		assertTrue(post("{\"classType\":\"service\",\"className\":\"dravedor.erp.gotmodel.services.AttachmentService\",\"methodName\":\"createFile\","
				+ "\"argType\":[\"String\",\"byte[]\"],\"argValue\":[\"" + path + "\",\"" + Base64.getEncoder().encodeToString("附件".getBytes(StandardCharsets.UTF_8)) + "\"]}",
				"X-Access-Token", token).getBooleanValue("result"));
		assertEquals("附件", client.send(HttpRequest.newBuilder(URI.create(url.replace("/ServiceController", "/resource/" + path))).build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body());
	}

	@Test
	public void loginByCodeUsesTheCallersFunction() {
		try {
			assertEquals("admin@dynamic", LoginHelper.loginByCode("code-7", code -> "code-7".equals(code) ? "admin" : null,
					session -> session.getUserId() + "@" + session.getProperty("Dravedor_ERP_Data_Area")));
		} finally {
			ThreadLocalManager.clear();
		}
	}

	@Test
	public void sessionsSurviveInTheRedisAndJDBCStores() {
		try {
			for (String store : new String[] { "Redis", "JDBC" }) {
				section("session-configuration").setProperty("dravedor.framework.security.session.store", store);
				UserSession session = new UserSession(SessionType.User, UUID.randomUUID().toString(), "admin");
				new UserSessionManagerImpl().registerNewSession(session);
				UserSessionManagerImpl anotherManager = new UserSessionManagerImpl();
				assertEquals("admin", anotherManager.getSession(session.getUserSessionId()).getUserId());
				anotherManager.removeSession(session);
				assertNull(new UserSessionManagerImpl().getSession(session.getUserSessionId()));
			}
		} finally {
			section("session-configuration").setProperty("dravedor.framework.security.session.store", "Memory");
		}
	}
}
