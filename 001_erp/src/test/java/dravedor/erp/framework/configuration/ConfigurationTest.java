package dravedor.erp.framework.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ConfigurationFactory factory = new ConfigurationFactoryImpl();

	private File writeConfig() throws Exception {
		File file = folder.newFile("dataArea.xml");
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<configuration>\n"
				+ "\t<!-- 账套 -->\n"
				+ "\t<general-configuration>\n\t\t<property name=\"dravedor.framework.data.data_area_status\">Active</property>\n\t</general-configuration>\n"
				+ "\t<hibernate-configuration>\n\t\t<session-factory>\n"
				+ "\t\t\t<property name=\"hibernate.connection.url\">jdbc:mysql://127.0.0.1:3306/test</property>\n"
				+ "\t\t</session-factory>\n\t</hibernate-configuration>\n</configuration>\n").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void readsChangesNestedSectionAndWritesBack() throws Exception {
		File file = writeConfig();
		Configuration configuration = factory.buildConfiguration(file, ConfigurationMode.Editable);
		ConfigurationSection sessionFactory = configuration.getSection("hibernate-configuration").getSection("session-factory");
		assertEquals("jdbc:mysql://127.0.0.1:3306/test", sessionFactory.getProperty("hibernate.connection.url"));
		assertNull(configuration.getSection("resource-configuration"));
		assertNull(sessionFactory.getProperty("dialect"));

		sessionFactory.setProperty("hibernate.connection.url", "jdbc:mysql://127.0.0.1:3306/other");
		sessionFactory.setProperty("dialect", "org.hibernate.dialect.MySQLDialect");
		File target = new File(folder.getRoot(), "dataArea/dataArea.other.xml");
		new ConfigurationWriterImpl().writeConfiguration(configuration, target);

		Configuration written = factory.buildConfiguration(target);
		ConfigurationSection writtenSessionFactory = written.getSection("hibernate-configuration").getSection("session-factory");
		assertEquals("jdbc:mysql://127.0.0.1:3306/other", writtenSessionFactory.getProperty("hibernate.connection.url"));
		assertEquals("org.hibernate.dialect.MySQLDialect", writtenSessionFactory.getProperty("dialect"));
		assertEquals("Active", written.getSection("general-configuration").getProperty("dravedor.framework.data.data_area_status"));
		assertTrue(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8).contains("<!-- 账套 -->"));
	}

	@Test(expected = ERPException.class)
	public void readOnlyConfigurationIsNotWritten() throws Exception {
		File file = writeConfig();
		new ConfigurationWriterImpl().writeConfiguration(factory.buildConfiguration(file), file);
	}
}
