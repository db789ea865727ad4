package dravedor.erp.framework.configuration;

import java.io.File;

/**
 * 配置对象工厂
 */
public interface ConfigurationFactory {

	/**
	 * 由配置文件构建只读配置对象
	 */
	Configuration buildConfiguration(File configFile);

	/**
	 * 由配置文件按指定模式构建配置对象
	 */
	Configuration buildConfiguration(File configFile, ConfigurationMode mode);
}
