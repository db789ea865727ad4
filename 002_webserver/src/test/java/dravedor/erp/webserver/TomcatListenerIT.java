package dravedor.erp.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class TomcatListenerIT {

	@Test
	public void webAppStartsUpToTheLicenceCheckAndStopsTheServer() throws Exception {
		File home = new File("target/it-home");
		FileUtils.deleteDirectory(home);
		FileUtils.copyDirectory(new File("../home"), home);
		Tomcat tomcat = TomcatLauncher.start(home, new File("target/002_webserver-1.0.0"), 0);
		File log = new File(home, "Logs/dravedor.log");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(String.format("http://127.0.0.1:%d/DravedorERP/ServiceController",
					tomcat.getConnector().getLocalPort())).openConnection();
			connection.setRequestMethod("POST");
			assertEquals(503, connection.getResponseCode());
			String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
			int starting = text.indexOf("数字域开始启动");
			assertTrue(starting >= 0 && starting < text.indexOf("框架许可证校验未通过"));
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("数字域关闭"));
	}
}
