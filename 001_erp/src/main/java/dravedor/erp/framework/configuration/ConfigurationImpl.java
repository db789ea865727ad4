package dravedor.erp.framework.configuration;

import org.dom4j.Document;

/**
 * XML文档上的配置对象
 */
class ConfigurationImpl extends ConfigurationSectionImpl implements Configuration {

	private final Document document;

	private final ConfigurationMode mode;

	ConfigurationImpl(Document document, ConfigurationMode mode) {
		super(document.getRootElement());
		this.document = document;
		this.mode = mode;
	}

	Document getDocument() {
		return document;
	}

	ConfigurationMode getMode() {
		return mode;
	}
}
