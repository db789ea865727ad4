package dravedor.erp.framework.configuration;

/**
 * 配置段，包含属性及嵌套的配置段
 */
public interface ConfigurationSection {

	/**
	 * 获取嵌套的配置段
	 * @param name 配置段名称
	 * @return 配置段，不存在时返回null
	 */
	ConfigurationSection getSection(String name);

	/**
	 * 获取属性值
	 * @param name 属性名称
	 * @return 属性值，不存在时返回null
	 */
	String getProperty(String name);

	/**
	 * 设置属性值，属性不存在时添加
	 * @param name 属性名称
	 * @param value 属性值
	 */
	void setProperty(String name, String value);
}
