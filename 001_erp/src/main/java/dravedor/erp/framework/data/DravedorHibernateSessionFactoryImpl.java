package dravedor.erp.framework.data;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DOMWriter;
import org.hibernate.EntityMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;

/**
 * 账套的Hibernate会话工厂：配置取自账套配置文件的hibernate-configuration段（即Hibernate自身的配置格式），
 * 映射由GOT表生成（实体名为表名，以dynamic-map方式存取），首次使用时构建，映射变化后重建
 */
public class DravedorHibernateSessionFactoryImpl implements DravedorHibernateSessionFactory {

	/** 账套名称 */
	private final String dataArea;

	/** 已映射的表，以表名为键 */
	private final Map<String, GOT_Table> tables = new LinkedHashMap<>();

	private SessionFactory sessionFactory;

	public DravedorHibernateSessionFactoryImpl(String dataArea) {
		this.dataArea = dataArea;
		addTableMapping(ObjectContainer.getInstance(GOTManager.class).getTables());
	}

	@Override
	public synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			sessionFactory = buildSessionFactory();
		}
		return sessionFactory;
	}

	private SessionFactory buildSessionFactory() {
		File configFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(),
				String.format("WEB-INF/config/dataArea/dataArea.%s.xml", dataArea));
		Element hibernateConfiguration = FileIOXML.loadDocument(configFile.getAbsolutePath()).getRootElement().element("hibernate-configuration");
		try {
			Configuration configuration = new Configuration()
					.configure(new DOMWriter().write(DocumentHelper.createDocument(hibernateConfiguration.createCopy())))
					.setProperty(Environment.DEFAULT_ENTITY_MODE, EntityMode.MAP.toString());
			for (GOT_Table table : tables.values()) {
				configuration.addDocument(new DOMWriter().write(toMapping(table)));
			}
			return configuration.buildSessionFactory();
		} catch (DocumentException e) {
			throw new ERPException(String.format("账套%s的Hibernate配置错误", dataArea), e);
		}
	}

	/**
	 * 生成表的Hibernate映射：RecId为主键，RecVersion为版本，组件类型字段不映射
	 */
	private static Document toMapping(GOT_Table table) {
		Element mappedClass = DocumentHelper.createDocument().addElement("hibernate-mapping").addElement("class")
				.addAttribute("entity-name", table.getName()).addAttribute("table", table.getName().replace('.', '_'));
		mappedClass.addElement("id").addAttribute("name", "RecId").addAttribute("type", "long")
				.addElement("generator").addAttribute("class", "native");
		mappedClass.addElement("version").addAttribute("name", "RecVersion").addAttribute("type", "integer");
		for (GOT_Table.TableField field : table.getTableFields()) {
			String type = hibernateType(field.getDravedorDataType());
			if (type != null && !"RecId".equals(field.getName()) && !"RecVersion".equals(field.getName())) {
				mappedClass.addElement("property").addAttribute("name", DravedorRecord.getMappingFieldName(field.getName()))
						.addAttribute("type", type);
			}
		}
		return mappedClass.getDocument();
	}

	private static String hibernateType(DravedorDataType dataType) {
		switch (dataType) {
		case TypeString:
			return "string";
		case TypeInteger:
			return "integer";
		case TypeInt64:
			return "long";
		case TypeDecimal:
			return "big_decimal";
		case TypeDate:
			return "date";
		case TypeTime:
			return "time";
		case TypeDateTime:
			return "timestamp";
		case TypeBlob:
			return "binary";
		case TypeClob:
			return "text";
		default:
			return null;
		}
	}

	@Override
	public Session openSession() {
		return getSessionFactory().openSession();
	}

	@Override
	public StatelessSession openStatelessSession() {
		return getSessionFactory().openStatelessSession();
	}

	@Override
	public synchronized void resetSessionFactory() {
		close();
	}

	@Override
	public synchronized void addTableMapping(Collection<GOT_Table> allTables) {
		for (GOT_Table table : allTables) {
			if (!table.isTemporary()) {
				tables.put(table.getName(), table);
			}
		}
		resetSessionFactory();
	}

	@Override
	public synchronized void removeTableMapping(List<String> allDynamicTableNames) {
		allDynamicTableNames.forEach(tables::remove);
		resetSessionFactory();
	}

	@Override
	public synchronized void close() {
		if (sessionFactory != null) {
			sessionFactory.close();
			sessionFactory = null;
		}
	}
}
