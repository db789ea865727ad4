package dravedor.erp.framework.vtd;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * GOT实体文件的根节点
 */
public class EntityNode extends GOTNode {

	private EntityNode(Element element) {
		super(element);
	}

	public static EntityNode parse(File xmlFile) {
		return new EntityNode(FileIOXML.loadDocument(xmlFile.getAbsolutePath()).getRootElement());
	}

	public static EntityNode parse(byte[] xmlBytes) {
		try {
			return new EntityNode(new SAXReader().read(new ByteArrayInputStream(xmlBytes)).getRootElement());
		} catch (DocumentException e) {
			throw new ERPException("GOT实体XML解析错误", e);
		}
	}

	public Element toElement() {
		return element;
	}

	public String getModifiedLayer() {
		return element.attributeValue("modifiedLayer");
	}
}
