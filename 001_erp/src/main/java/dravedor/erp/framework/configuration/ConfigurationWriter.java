package dravedor.erp.framework.configuration;

import java.io.File;

/**
 * 配置对象写入器
 */
public interface ConfigurationWriter {

	/**
	 * 将可编辑的配置对象写入配置文件
	 */
	void writeConfiguration(Configuration configuration, File configFile);
}
