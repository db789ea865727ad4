package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * XML文件读写工具类
 */
public final class FileIOXML {

	private FileIOXML() {
	}

	/**
	 * 读取XML文件
	 * @param path 文件路径
	 * @return XML文档
	 */
	public static Document loadDocument(String path) {
		try {
			return new SAXReader().read(new File(path));
		} catch (DocumentException e) {
			throw new ERPException(String.format("读取XML文件错误：%s", path), e);
		}
	}

	/**
	 * 将XML文档原样写入文件
	 * @param path 文件路径
	 * @param document XML文档
	 */
	public static void saveDocument(String path, Document document) {
		OutputFormat format = new OutputFormat();
		format.setEncoding("UTF-8");
		try (OutputStream out = new FileOutputStream(path)) {
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(document);
			writer.flush();
		} catch (IOException e) {
			throw new ERPException(String.format("写入XML文件错误：%s", path), e);
		}
	}
}
