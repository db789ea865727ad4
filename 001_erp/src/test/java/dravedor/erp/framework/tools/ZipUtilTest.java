package dravedor.erp.framework.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void compressedTextInflatesBack() throws Exception {
		String text = "{\"result\":\"账套数据\"}";
		byte[] gzipped = Base64.getDecoder().decode(ZipUtil.compress(text));
		String inflated = IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(gzipped)), StandardCharsets.UTF_8);
		assertEquals(text, inflated);
	}

	@Test
	public void unZipFilesRestoresNestedFiles() throws Exception {
		File zip = folder.newFile("plugin.plugin");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("model/"));
			out.putNextEntry(new ZipEntry("model/ApplicationPlugin.xml"));
			out.write("<ApplicationPlugin/>".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("binary/lib/a.jar"));
			out.write(new byte[] { 1, 2, 3 });
		}
		File dest = folder.newFolder("unpacked");
		ZipUtil.unZipFiles(zip.getAbsolutePath(), dest.getAbsolutePath());

		assertEquals("<ApplicationPlugin/>", new String(Files.readAllBytes(new File(dest, "model/ApplicationPlugin.xml").toPath()), StandardCharsets.UTF_8));
		assertEquals(3, new File(dest, "binary/lib/a.jar").length());
	}

	@Test
	public void entryOutsideTheDestinationIsNotWritten() throws Exception {
		File zip = folder.newFile("up.plugin");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("../up.txt"));
		}
		try {
			ZipUtil.unZipFiles(zip.getAbsolutePath(), folder.newFolder("unpacked").getAbsolutePath());
			fail();
		} catch (IOException expected) {
		}
		assertFalse(new File(folder.getRoot(), "up.txt").exists());
	}
}
