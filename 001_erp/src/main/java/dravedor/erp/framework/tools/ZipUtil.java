package dravedor.erp.framework.tools;

import dravedor.erp.framework.exception.ERPException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Enumeration;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 压缩工具类
 */
public final class ZipUtil {

	private ZipUtil() {
	}

	/**
	 * 将字符串以GZIP压缩，返回Base64编码的结果
	 * @param text 待压缩的字符串
	 * @return 压缩后的Base64字符串
	 */
	public static String compress(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ERPException("字符串压缩错误", e);
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/**
	 * 将zip文件解压到指定目录
	 * @param zipFilePath zip文件路径
	 * @param destDirPath 目标目录
	 */
	public static void unZipFiles(String zipFilePath, String destDirPath) throws IOException {
		try (ZipFile zipFile = new ZipFile(zipFilePath)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destDirPath, entry.getName());
				if (!target.toPath().normalize().startsWith(new File(destDirPath).toPath().normalize())) {
					throw new IOException(String.format("压缩文件条目%s位于目标目录之外", entry.getName()));
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry)) {
					Files.copy(in, target.toPath());
				}
			}
		}
	}
}
