/*
 * Represents one data area loaded from its own XML configuration file. The constructor builds a
 * Configuration from that file and reads the management status from the general-configuration
 * section, while the running status always starts as Uninitialized. The label is read from the
 * same configuration on each call rather than cached. Package-private setters let the manager in
 * this package change the management status, the running status and the URLs. Changing the
 * management status to a different value writes it both into the in-memory configuration and into
 * the XML file on disk.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * ERP软件的账套
 */
public class DataArea {
	/** 账套名称，由英文字符构成的标识符，主要用于账套之间的相互区分 */
	private String name;
	/**
	 * 账套的管理状态；根据企业和用户的意愿，账套可以停用、启用，就像我们家里的用电回路一样，灯 不亮时我们可以随意断开回路检查电器，平时开灯时我们可以随意打开回路恢复供电。
	 */
	private DataAreaMgtStatus mgtStatus;
	/**
	 * 账套的运行状态；这是账套启动过程中的内部状态。此属性是内部属性，用户不需感知。
	 */
	private DataAreaRunningStatus runningStatus;
	/** 账套中服务资源的根URL */
	private String serviceURL;
	/** 账套的消息服务地址 */
	private String messageURL;
	/** 账套中静态资源的根URL */
	private String resourceURL;
	
	/** 账套配置对象 */
	private Configuration configuration;

	/**
	 * 构造账套
	 * @param name 账套名称
	 * @param configFile 账套的数据存储库配置
	 */
	public DataArea(String name, File configFile) {
		super();
		this.name = name;
		// The configuration object is built once here and shared by getLabel and
		// updateStatusConfig, so property changes made through it are visible to both.
		this.configuration = ObjectContainer.getInstance(ConfigurationFactory.class).buildConfiguration(configFile);
		// Enum.valueOf needs the stored text to match a DataAreaMgtStatus constant name exactly.
		// Any other text makes it throw, so a misspelled status in the file stops this data area
		// from being constructed.
		this.mgtStatus = DataAreaMgtStatus.valueOf(configuration.getSection("general-configuration").getProperty("dravedor.framework.data.data_area_status"));
		// Every new instance starts Uninitialized, and setRunningStatus refuses that value, so
		// construction is the only way to reach it.
		this.runningStatus = DataAreaRunningStatus.Uninitialized;
	}
	
	/**
	 * 获取账套数据库配置信息
	 * @return 账套配置信息
	 */
	public Configuration getConfiguration() {
		return this.configuration;
	}
	
	/**
	 * 获取账套标签
	 * @return 账套标签
	 */
	public String getLabel() {
		// The label is read from the configuration each time, so a label changed in the
		// configuration object is returned without rebuilding the data area.
		return this.configuration.getSection("general-configuration").getProperty("dravedor.framework.data.data_area_label");
	}
	
	/**
	 * 获取账套名称
	 * @return 账套名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 获取账套的管理状态
	 * @return 管理状态
	 */
	public DataAreaMgtStatus getMgtStatus() {
		return mgtStatus;
	}

	/**
	 * 设置账套管理状态。鉴于账套管理状态与系统管理员的掌控密切相关，因此将此方法赋予友好权限，只允许在同包中访问。
	 * @param status 管理状态
	 */
	void setMgtStatus(DataAreaMgtStatus status) {
		DataAreaMgtStatus originalStatus = this.mgtStatus;
		this.mgtStatus = status;
		// Reference comparison is enough for enum constants. The file is rewritten only when the
		// status really changes, e.g. Active to Disabled; setting Active on an already Active data
		// area does no I/O.
		if(originalStatus != this.mgtStatus) {
			this.updateStatusConfig(status);
		}
	}

	/**
	 * 获取账套运行状态
	 * @return 运行状态
	 */
	public DataAreaRunningStatus getRunningStatus() {
		return runningStatus;
	}
	
	/**
	 * 设置账套运行状态，不进行并发性访问控制
	 * @param status 运行状态
	 * 
	 * @exception ERPException 如果将账套运行状态状态设置为Uninitialized，则抛出ERPException异常
	 */
	void setRunningStatus(DataAreaRunningStatus status) {
		// Uninitialized is rejected so the running status can never move back to the constructor's
		// state. Any other value is stored without locking.
		if(status == DataAreaRunningStatus.Uninitialized) {
			throw new ERPException(ERPExceptionType.WARN, "Uninitialized是账套启动阶段的初始状态，不能手动将账套的运行状态设置为Uninitialized！");
		}
		this.runningStatus = status;
	}

	/**
	 * 获取账套的服务URL地址
	 * @return 服务URL
	 */
	public String getServiceURL() {
		return serviceURL;
	}

	/**
	 * 设置账套的服务URL地址
	 * @param serviceURL 账套的服务URL
	 */
	void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}

	/**
	 * 获取账套的消息服务地址
	 * @return 消息服务地址
	 */
	public String getMessageURL() {
		return messageURL;
	}

	/**
	 * 设置账套的消息服务地址
	 * @param messageURL 消息服务地址
	 */
	void setMessageURL(String messageURL) {
		this.messageURL = messageURL;
	}

	/**
	 * 获取账套的静态资源地址
	 * @return 静态资源地址
	 */
	public String getResourceURL() {
		return resourceURL;
	}

	/**
	 * 设置账套的静态资源地址
	 * @param resourceURL 静态资源地址
	 */
	void setResourceURL(String resourceURL) {
		this.resourceURL = resourceURL;
	}
	
	/**
	 * 更新账套的管理状态；因为账套的管理状态是持久化保存在配置文件中的，采用DOM模型和文件I/O而非SAX方式，
	 * 修改后保证其他的配置项不变。
	 * @param status 新的管理状态
	 */
	private void updateStatusConfig(DataAreaMgtStatus status) {
		// 更新环境对象中的属性值
		ConfigurationSection generalSection = configuration.getSection("general-configuration");
		// The in-memory section is updated first, so readers of the configuration see the new
		// status even when the file already holds it and the write below is skipped.
		generalSection.setProperty("dravedor.framework.data.data_area_status", status.toString());
		// 更新配置文件中的属性值
		String path = new StringBuilder()
		.append(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir())
		.append("/WEB-INF/")
		.append("config/dataArea")
		.append("/")
		.append("dataArea.")
		.append(this.name)
		.append(".xml")
		.toString();
		// The path is rebuilt from the container directory and the name. For example, the name
		// sales gives {containerDir}/WEB-INF/config/dataArea/dataArea.sales.xml, the same file
		// name pattern the manager scans and loads.
		Document doc = FileIOXML.loadDocument(path);
		// The XPath selects only the status property under general-configuration. Editing just
		// this element's text and saving the whole DOM leaves every other setting in the file as
		// it was.
		Element e = (Element) doc.getRootElement().selectSingleNode("general-configuration/property[@name='dravedor.framework.data.data_area_status']");
 		// Comparing with the file's current text avoids rewriting a file that already holds this
 		// status.
 		if(!e.getText().equals(status.toString())) {
 			e.setText(status.toString());
 			FileIOXML.saveDocument(path, doc);
 		}
	}
}
