package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.ConfigurationSection;

import java.io.File;

/**
 * 框架环境参数，取自Config.xml
 */
public final class FrameworkEnvironment {

	private FrameworkEnvironment() {
	}

	public static File getDravedorDir() {
		return environment().getDravedorDir();
	}

	public static boolean isDebug() {
		return Boolean.parseBoolean(getProperty("general-configuration", "dravedor.framework.general.debug"));
	}

	public static int getJsoncompressLength() {
		String length = getProperty("web-configuration", "dravedor.framework.web.jsoncompress_length");
		return length == null ? 0 : Integer.parseInt(length);
	}

	public static String getWebAnonymousUserId() {
		return getProperty("web-configuration", "dravedor.framework.web.anonymous_user_id");
	}

	private static DravedorEnvironment environment() {
		return ObjectContainer.getInstance(DravedorEnvironment.class);
	}

	private static String getProperty(String sectionName, String propertyName) {
		ConfigurationSection section = environment().getConfiguration().getSection(sectionName);
		return section == null ? null : section.getProperty(propertyName);
	}
}
