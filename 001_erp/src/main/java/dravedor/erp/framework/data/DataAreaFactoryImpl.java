/*
 * Creates a new data area by copying the shared template configuration, filling in its identity
 * and database settings, and writing the result to dataArea.<name>.xml in the data area directory.
 * It then asks the registered DataAreaManager to enable the name, which loads that same file, so
 * the write must come first. After enabling, it publishes a created event. It then switches the
 * current data area to the new one and publishes an initialized event inside a session template,
 * restoring the switch in a finally block even if a listener throws.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationMode;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.DataAreaCreatedEvent;
import dravedor.erp.framework.event.DataAreaIntializedEvent;
import dravedor.erp.framework.logging.Logger;

import java.io.File;

/**
 * 创建账套的工厂类
 */
public class DataAreaFactoryImpl implements DataAreaFactory{
	
	private static Logger log = Logger.getLogger(DataAreaFactoryImpl.class);

	/**
	 * 将新账套的配置信息写入配置文件，然后启动账套
	 * 
	 * @param dataArea 账套名称
	 * @param dataAreaLabel 账套标签
	 * @param dbURL 账套数据库URL
	 * @param dbUsername 账套数据库用户名
	 * @param dbPassword 账套数据库密码
	 */
	@Override
	public void createDataArea(String dataArea, String dataAreaLabel, String dbURL,
			String dbUsername, String dbPassword) {
		// The five-argument form supplies a MySQL JDBC driver class and the Hibernate MySQL
		// dialect as defaults before delegating.
		this.createDataArea(dataArea, dataAreaLabel, dbURL, dbUsername, dbPassword, 
				"com.mysql.cj.jdbc.Driver", "org.hibernate.dialect.MySQLDialect");
	}

	/**
	 * 将新账套的配置信息写入配置文件，然后启动账套
	 * 
	 * @param dataArea 账套名称
	 * @param dataAreaLabel 账套标签
	 * @param dbURL 账套数据库URL
	 * @param dbUsername 账套数据库用户名
	 * @param dbPassword 账套数据库密码
	 * @param dbDriverClass 账套数据库驱动类名
	 * @param dbDialect 账套数据库方言类名
	 */
	@Override
	public void createDataArea(String dataArea, String dataAreaLabel, String dbURL,
			String dbUsername, String dbPassword, String dbDriverClass, String dbDialect) {
		log.info(String.format("开始创建%s账套", dataArea));
		
		log.info("基于账套配置模板文件生成新账套的配置文件");
		// 账套配置文件的根目录
		File dataAreaBaseDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), 
				"WEB-INF/config/dataArea");
		// 账套配置模板文件
		File templateConfigFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), 
				"WEB-INF/config/dataArea.template.xml");
		// 加载模板文件到配置对象中
		Configuration configuration = ObjectContainer.getInstance(ConfigurationFactory.class).buildConfiguration(templateConfigFile, ConfigurationMode.Editable);
		// 更新账套标识信息
		ConfigurationSection generalSection = configuration.getSection("general-configuration");
		// data_area_id receives the same name that forms the file name below. The label is free
		// text, later returned by DataArea.getLabel.
		generalSection.setProperty("dravedor.framework.data.data_area_id", dataArea);
		generalSection.setProperty("dravedor.framework.data.data_area_label", dataAreaLabel);
		// 更新账套数据库配置
		ConfigurationSection hibernateSection = configuration.getSection("hibernate-configuration").getSection("session-factory");
		// Connection settings are written into the session-factory subsection nested under
		// hibernate-configuration, replacing whatever the template holds there.
		hibernateSection.setProperty("hibernate.connection.url", dbURL);
		hibernateSection.setProperty("hibernate.connection.driver_class", dbDriverClass);
		hibernateSection.setProperty("hibernate.connection.username", dbUsername);
		hibernateSection.setProperty("hibernate.connection.password", dbPassword);
		hibernateSection.setProperty("dialect", dbDialect);
		// 保存账套配置文件
		log.info(String.format("将配置信息写入账套的配置文件：dataArea.%s.xml", dataArea));
		// The dataArea.<name>.xml pattern is what scanDataAreas and loadDataArea look for. A name
		// containing a dot, e.g. a.b, gives dataArea.a.b.xml, which splits into four parts and is
		// reported by the scan as an invalid file.
		File dataAreaConfigFile = new File(dataAreaBaseDir, String.format("dataArea.%s.xml", dataArea));
		// The file must exist before enableDataArea runs, since enabling loads the data area from
		// this file and throws when it is missing.
		ObjectContainer.getInstance(ConfigurationWriter.class).writeConfiguration(configuration, dataAreaConfigFile);
		log.info(String.format("启用新创建的账套：%s", dataArea));
		// enableDataArea rejects a name equal to the current data area or one already enabled, and
		// then nothing after this line runs.
		ObjectContainer.getInstance(DataAreaManager.class).enableDataArea(dataArea);
		log.info("通知DataAreaListener，有新的账套创建");
		// The created event is published before the switch below, so its listeners run under
		// whichever data area was current before.
		ApplicationEventHelper.publishApplicationEvent(new DataAreaCreatedEvent(dataArea));
		log.info("通知DataAreaListener，有新的账套初始化");
		// 切换当前的账套对象集合到待初始化的账套上
		ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea(dataArea);
		// The try starts only after the switch has succeeded, so endUsingDataArea is paired with a
		// switch that really happened, even when publishing the initialized event throws.
		try {
			// 广播账套初始化消息
			DravedorSessionTemplate.run(()->ApplicationEventHelper.publishApplicationEvent(new DataAreaIntializedEvent(dataArea)));
		} finally {
			// 恢复当前的账套对象集合
			ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea(dataArea);
		}
	}

}
