package dravedor.erp.gotmodel.util;

import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Element;

/**
 * GOT实体XML（dom4j）工具类。
 * 节点的属性位于其第一个子元素Properties下：&lt;Property name="..." refentityid="..."&gt;&lt;Value&gt;...&lt;/Value&gt;&lt;/Property&gt;
 */
public final class GOTDom4jUtils {

	private GOTDom4jUtils() {
	}

	public static String getCreatedLayer(Element element) {
		return element.attributeValue("createdLayer");
	}

	public static String getModifiedLayer(Element element) {
		return element.attributeValue("modifiedLayer");
	}

	/**
	 * 获取节点的属性元素，不存在时返回null
	 */
	public static Element getProperty(Element element, String propertyName) {
		Element properties = element.element("Properties");
		if (properties == null) {
			return null;
		}
		for (Object property : properties.elements("Property")) {
			if (propertyName.equals(((Element) property).attributeValue("name"))) {
				return (Element) property;
			}
		}
		return null;
	}

	public static String getPropertyValue(Element element, String propertyName) {
		Element property = getProperty(element, propertyName);
		return property == null ? null : property.elementText("Value");
	}

	public static String getPropertyRefEntityId(Element element, String propertyName) {
		Element property = getProperty(element, propertyName);
		return property == null ? null : property.attributeValue("refentityid");
	}

	/**
	 * 实体类型在模型目录下的文件夹名，与层类的包名一致
	 */
	public static String getEntityTypeRelativePath(EntityType entityType) {
		switch (entityType) {
		case Class:
			return "classes";
		case DataType:
			return "datatypes";
		case Table:
			return "tables";
		case Form:
			return "forms";
		case Report:
			return "reports";
		case Menu:
			return "menus";
		default:
			return "menuitems";
		}
	}

	/**
	 * Id是否带有命名空间（方案或插件名）前缀
	 */
	public static boolean isNamespaceId(String id) {
		return id != null && id.indexOf('.') != -1;
	}

	public static String getNamespaceById(String id) {
		return id.substring(0, id.lastIndexOf('.'));
	}
}
