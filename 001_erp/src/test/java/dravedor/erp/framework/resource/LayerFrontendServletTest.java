package dravedor.erp.framework.resource;

import static org.junit.Assert.assertEquals;

import dravedor.erp.ServerStarter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

public class LayerFrontendServletTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ServerStarter starter;

	private final LayerFrontendServlet servlet = new LayerFrontendServlet();

	@Before
	public void start() throws Exception {
		starter = new ServerStarter(folder.getRoot());
		starter.start();
		servlet.init(new MockServletConfig());
	}

	@After
	public void stop() {
		starter.stop();
	}

	private void writeClientFile(String path, String content) throws Exception {
		File file = new File(starter.home, "Project/Client/DravedorERP/layers/" + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private MockHttpServletResponse get(String pathInfo, String ifNoneMatch) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/DravedorERP/layers" + pathInfo);
		request.setPathInfo(pathInfo);
		if (ifNoneMatch != null) {
			request.addHeader("If-None-Match", ifNoneMatch);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	@Test
	public void servesSourceLayerFileWithETag() throws Exception {
		writeClientFile("sys/js/app.js", "console.log('sys');");
		MockHttpServletResponse response = get("/sys/js/app.js", null);
		assertEquals(200, response.getStatus());
		assertEquals("console.log('sys');", response.getContentAsString());

		assertEquals(304, get("/sys/js/app.js", response.getHeader("ETag")).getStatus());
	}

	@Test
	public void pathOutsideTheLayerFolderIsNotFound() throws Exception {
		writeClientFile("ent/secret.js", "ent");
		assertEquals(404, get("/sys/../ent/secret.js", null).getStatus());
		assertEquals(404, get("/none/app.js", null).getStatus());
	}
}
