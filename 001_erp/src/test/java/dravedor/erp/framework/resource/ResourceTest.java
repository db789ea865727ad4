package dravedor.erp.framework.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.ServerStarter;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.gotmodel.services.AttachmentService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ServerStarter starter;

	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		starter = new ServerStarter(folder.getRoot());
		url = starter.startTomcat(() -> {
		});
	}

	@AfterClass
	public static void stop() {
		starter.stop();
	}

	/** 按Config.xml的resource-configuration段重新选择资源存储 */
	private static void useStore(String store) {
		ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("resource-configuration");
		section.setProperty("dravedor.framework.resource.store", store);
		section.setProperty("dravedor.framework.resource.minio.endpoint", "http://127.0.0.1:4568");
		section.setProperty("dravedor.framework.resource.minio.access_key", "S3RVER");
		section.setProperty("dravedor.framework.resource.minio.secret_key", "S3RVER");
		section.setProperty("dravedor.framework.resource.minio.bucket", "dravedor");
		ServerStat.getStat().setStarted(false);
		ResourceManager.registerObjects();
		ServerStat.getStat().setStarted(true);
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void attachmentsWorkOnBothStores() {
		AttachmentService attachments = ObjectContainer.getInstance(AttachmentService.class);
		try {
			for (String store : new String[] { "FileSystem", "MinIO" }) {
				useStore(store);
				assertTrue(attachments.createFile("attachments/docs/a.txt", "附件".getBytes(StandardCharsets.UTF_8)));
				assertEquals(Collections.singletonList("a.txt"), attachments.listAttachments("docs"));
				assertEquals(1, ObjectContainer.getInstance(ResourceManager.class).listItems("attachments/docs/", true).size());
				assertTrue(attachments.renameFile("attachments/docs/a.txt", "b.txt"));
				assertEquals(Collections.singletonList("b.txt"), attachments.listAttachments("docs"));
				assertEquals(1, attachments.sizeOfAttachments("docs"));
				assertTrue(attachments.deleteFile("attachments/docs/b.txt"));
				assertEquals(0, attachments.sizeOfAttachments("docs"));

				assertFalse(attachments.createFile("attachments/../escape.txt", new byte[1]));
				try {
					attachments.sizeOfAttachments("../docs");
					fail();
				} catch (IllegalArgumentException expected) {
				}
			}
		} finally {
			useStore("FileSystem");
		}
	}

	@Test
	public void resourceServletServesItemsAnd404ForMissingOnes() throws Exception {
		ObjectContainer.getInstance(ResourceManager.class).putItem("docs/readme.txt", "资源".getBytes(StandardCharsets.UTF_8));
		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/resource/docs/readme.txt")).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, response.statusCode());
		assertEquals("资源", new String(response.body(), StandardCharsets.UTF_8));
		assertEquals(404, get("/resource/docs/missing.txt").statusCode());
	}

	private static String upload(String query, String fileName, String content) throws Exception {
		String boundary = "----dravedor";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/FileUpLoad" + query))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	public void uploadedFileIsReadBackAsResourceOrTemporaryFile() throws Exception {
		String location = upload("?path=uploads/note.txt", "note.txt", "uploaded");
		assertEquals("/resource/uploads/note.txt", location);
		assertEquals("uploaded", get(location).body());

		location = upload("", "temp.txt", "temporary");
		assertTrue(location.startsWith("/tmp/") && location.endsWith("temp.txt"));
		assertEquals("temporary", get(location).body());
	}
}
