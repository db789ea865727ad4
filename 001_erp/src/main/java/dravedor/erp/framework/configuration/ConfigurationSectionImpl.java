package dravedor.erp.framework.configuration;

import org.dom4j.Element;

/**
 * XML元素上的配置段：属性为&lt;property name="..."&gt;值&lt;/property&gt;，嵌套配置段为子元素
 */
class ConfigurationSectionImpl implements ConfigurationSection {

	private final Element element;

	ConfigurationSectionImpl(Element element) {
		this.element = element;
	}

	@Override
	public ConfigurationSection getSection(String name) {
		Element section = element.element(name);
		return section == null ? null : new ConfigurationSectionImpl(section);
	}

	@Override
	public String getProperty(String name) {
		Element property = findProperty(name);
		return property == null ? null : property.getTextTrim();
	}

	@Override
	public void setProperty(String name, String value) {
		Element property = findProperty(name);
		if (property == null) {
			property = element.addElement("property").addAttribute("name", name);
		}
		property.setText(value);
	}

	private Element findProperty(String name) {
		for (Object property : element.elements("property")) {
			if (name.equals(((Element) property).attributeValue("name"))) {
				return (Element) property;
			}
		}
		return null;
	}
}
