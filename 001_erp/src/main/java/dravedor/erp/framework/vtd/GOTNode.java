package dravedor.erp.framework.vtd;

import org.dom4j.Element;

/**
 * GOT实体XML节点
 */
public abstract class GOTNode {

	protected final Element element;

	protected GOTNode(Element element) {
		this.element = element;
	}

	public String getId() {
		return element.attributeValue("id");
	}

	/**
	 * 节点的XML文本片段
	 */
	public String dumpFragment() {
		return element.asXML();
	}
}
