package dravedor.erp.framework.configuration;

import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;

/**
 * 基于XML配置文件的配置对象工厂
 */
public class ConfigurationFactoryImpl implements ConfigurationFactory {

	@Override
	public Configuration buildConfiguration(File configFile) {
		return buildConfiguration(configFile, ConfigurationMode.ReadOnly);
	}

	@Override
	public Configuration buildConfiguration(File configFile, ConfigurationMode mode) {
		return new ConfigurationImpl(FileIOXML.loadDocument(configFile.getAbsolutePath()), mode);
	}
}
