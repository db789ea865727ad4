package dravedor.erp.gotmodel.util;

import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Element;

/**
 * GOT实体XML（dom4j）工具类
 */
public final class GOTDom4jUtils {

	private GOTDom4jUtils() {
	}

	public static String getCreatedLayer(Element element) {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static String getModifiedLayer(Element element) {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static Element getProperty(Element element, String propertyName) {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static String getPropertyValue(Element element, String propertyName) {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static String getPropertyRefEntityId(Element element, String propertyName) {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static String getEntityTypeRelativePath(EntityType entityType) {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static boolean isNamespaceId(String id) {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static String getNamespaceById(String id) {
		throw new UnsupportedOperationException("尚未实现");
	}
}
