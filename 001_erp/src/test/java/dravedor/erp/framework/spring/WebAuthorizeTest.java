package dravedor.erp.framework.spring;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import dravedor.erp.ServerStarter;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebAuthorizeTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ServerStarter starter;

	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		starter = new ServerStarter(folder.getRoot()).withClass("ent", "dravedor.erp.layers.ent.web.HelloController",
				"package dravedor.erp.layers.ent.web; import dravedor.erp.framework.security.UserSession; import dravedor.erp.framework.spring.*;"
						+ " import org.springframework.web.bind.annotation.*;"
						+ "@org.springframework.stereotype.Controller public class HelloController {"
						+ " @RequestMapping(\"/hello\") @ResponseBody public String hello() { return \"hello \" + UserSession.current().getUserId(); }"
						+ " @RequestMapping(\"/open\") @ResponseBody @Authorize(policy = AuthorizePolicy.Anonymous)"
						+ " public String open() { return \"open \" + UserSession.current().getUserId(); } }");
		// 第二个账套，匿名访问须指明账套
		File dataAreaDir = new File(starter.home, "Project/Server/DravedorERP/WEB-INF/config/dataArea");
		Files.write(new File(dataAreaDir, "dataArea.demo3.xml").toPath(), new String(Files.readAllBytes(new File(dataAreaDir, "dataArea.dynamic.xml").toPath()),
				"UTF-8").replace(">dynamic<", ">demo3<").getBytes("UTF-8"));
		url = starter.startTomcat(() -> {
		});
	}

	@AfterClass
	public static void stop() {
		starter.stop();
	}

	private static HttpResponse<String> get(String path, String... header) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path));
		if (header.length > 0) {
			request.header(header[0], header[1]);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void layerControllerAnswersOnlyWhenLoggedIn() throws Exception {
		assertEquals(500, get("/web/hello").statusCode());
		String login = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/ServiceController")).POST(HttpRequest.BodyPublishers.ofString(
				"{\"classType\":\"service\",\"className\":\"dravedor.erp.framework.services.UserSessionService\",\"methodName\":\"login\","
						+ "\"argType\":[\"String\",\"String\",\"Object\",\"String\"],\"argValue\":[\"admin\",\"admin123\",null,\"dynamic\"]}")).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		String token = JSON.parseObject(login).getJSONObject("result").getString("userSessionId");
		HttpResponse<String> response = get("/web/hello", "X-Access-Token", token);
		assertEquals(200, response.statusCode());
		assertEquals("hello admin", response.body());
	}

	@Test
	public void anonymousControllerNeedsTheDataAreaWhenThereAreSeveral() throws Exception {
		assertEquals(500, get("/web/open").statusCode());
		HttpResponse<String> response = get("/web/open?_dataarea=demo3");
		assertEquals(200, response.statusCode());
		assertEquals("open service_admin", response.body());
	}
}
