package dravedor.erp.framework.configuration;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;

/**
 * 将配置对象写回XML配置文件，文件中的其他内容保持不变
 */
public class ConfigurationWriterImpl implements ConfigurationWriter {

	@Override
	public void writeConfiguration(Configuration configuration, File configFile) {
		ConfigurationImpl configurationImpl = (ConfigurationImpl) configuration;
		if (configurationImpl.getMode() != ConfigurationMode.Editable) {
			throw new ERPException(String.format("只读的配置对象不能写入配置文件：%s", configFile.getAbsolutePath()));
		}
		configFile.getParentFile().mkdirs();
		FileIOXML.saveDocument(configFile.getAbsolutePath(), configurationImpl.getDocument());
	}
}
