package dravedor.erp.framework.util;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * 文件工具类，临时目录为服务器启动时设置的工作目录
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

	private static File tempDirectory = org.apache.commons.io.FileUtils.getTempDirectory();

	public static File getTempDirectory() {
		return tempDirectory;
	}

	public static void setTempDirectory(File tempDirectory) {
		FileUtils.tempDirectory = tempDirectory;
	}

	/**
	 * 将XML字符串解析为文档
	 * @param xml XML字符串
	 * @return XML文档
	 */
	public static Document parseStringToDocument(String xml) {
		try {
			return DocumentHelper.parseText(xml);
		} catch (DocumentException e) {
			throw new ERPException("XML字符串解析错误", e);
		}
	}
}
