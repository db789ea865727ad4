package dravedor.erp.framework.configuration;

/**
 * 配置对象，由配置文件根元素下的各配置段构成
 */
public interface Configuration {

	/**
	 * 获取配置段
	 * @param name 配置段名称
	 * @return 配置段，不存在时返回null
	 */
	ConfigurationSection getSection(String name);
}
