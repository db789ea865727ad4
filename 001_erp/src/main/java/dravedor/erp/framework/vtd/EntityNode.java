package dravedor.erp.framework.vtd;

import java.io.File;

import org.dom4j.Element;

/**
 * GOT实体文件的根节点
 */
public class EntityNode extends GOTNode {

	public static EntityNode parse(File xmlFile) {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static EntityNode parse(byte[] xmlBytes) {
		throw new UnsupportedOperationException("尚未实现");
	}

	public Element toElement() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public String getModifiedLayer() {
		throw new UnsupportedOperationException("尚未实现");
	}
}
