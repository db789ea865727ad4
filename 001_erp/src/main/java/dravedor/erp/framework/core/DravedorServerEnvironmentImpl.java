/*
 * Resolves the ERP root directory when the object is created, derives the container and temp
 * directories from it, and loads Config.xml from the container directory on first request. The
 * no-argument constructor tries system properties first and then the working directory, while the
 * other constructor takes the root as given; both end in initialize.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

abstract class DravedorServerEnvironmentImpl implements DravedorEnvironment {

	private static Logger log = Logger.getLogger(DravedorServerEnvironmentImpl.class);
	/**
	 * All three directories are set once by initialize and are not reassigned afterwards.
	 */
	private File containerDir;
	private File dravedorDir;
	private File tmpDir;

	private Configuration configuration;

	public DravedorServerEnvironmentImpl() {
		File dravedorDir = null;
		// The root is chosen in order: g3.dir if it names an existing directory, else three levels
		// above an existing g3.container.dir, else a directory derived from the working directory.
		String g3Dir = System.getProperty("g3.dir");
		if (StringHelper.isNotBlank(g3Dir) && Files.exists(Paths.get(g3Dir)) && Files.isDirectory(Paths.get(g3Dir))) {// 将-Dg3.dir指定的目录作为erp根路径
			dravedorDir = new File(g3Dir);
		} else {// 由容器目录反推erp的根路径
			String g3ServerDir = System.getProperty("g3.container.dir");
			if (StringUtils.isNotBlank(g3ServerDir) && Files.exists(Paths.get(g3ServerDir))
					&& Files.isDirectory(Paths.get(g3ServerDir))) {
				// Reverses the container path built in initialize: from
				// "<root>/Project/Server/DravedorERP", three parents lead back to "<root>".
				dravedorDir = new File(g3ServerDir).getParentFile().getParentFile().getParentFile();
			} else {// 由当前工作目录推断：Tomcat目录取上一级，否则取上两级
				File file = new File(System.getProperty("user.dir"));
				String dirName = file.getName();
				if (dirName.equals("Tomcat")) {
					dravedorDir = file.getParentFile();
				} else {
					dravedorDir = file.getParentFile().getParentFile();
				}
			}
		}

		initialize(dravedorDir);
	}

	public DravedorServerEnvironmentImpl(File dravedorDir) {
		initialize(dravedorDir);
	}

	private void initialize(File dravedorDir) {
		log.info("环境根路径为：" + dravedorDir.getAbsolutePath());

		this.dravedorDir = dravedorDir;

		// The container directory is always "<root>/Project/Server/DravedorERP", whichever way the
		// root was chosen.
		containerDir = new File(dravedorDir, "Project/Server/DravedorERP");
		log.info("容器基准路径为：" + containerDir.getAbsolutePath());

		tmpDir = new File(dravedorDir, "Temp");
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}
	}

	@Override
	public File getDravedorDir() {
		return dravedorDir;
	}

	@Override
	public File getContainerDir() {
		return containerDir;
	}

	@Override
	public File getTmpDir() {
		return tmpDir;
	}

	@Override
	public Configuration getConfiguration() {
		// Built lazily from WEB-INF/config/Config.xml under the container directory and then
		// cached; a missing file throws a WARN-level ERPException on every call, because nothing
		// has been cached.
		if (configuration == null) {
			File configFile = new File(containerDir, "WEB-INF/config/Config.xml");
			if (!configFile.exists()) {
				throw new ERPException(ERPExceptionType.WARN, "Config.xml配置文件不存在！");
			}
			configuration = ObjectContainer.getInstance(ConfigurationFactory.class).buildConfiguration(configFile);
		}
		return configuration;
	}
}
