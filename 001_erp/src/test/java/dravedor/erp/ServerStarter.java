package dravedor.erp;

import dravedor.erp.framework.core.ERPServer;
import dravedor.erp.framework.core.ERPServerManager;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTModelManager;

import java.io.File;
import java.io.IOException;

/**
 * 测试用启动器：在示例主目录的副本上，按ERPServer.start的顺序运行许可证校验之外的启动步骤。
 * 许可证替身始终拒绝，因此测试从许可证校验之后开始。
 */
public class ServerStarter {

	/** 示例主目录的副本 */
	public final File home;

	private ClassLoader contextClassLoader;

	public ServerStarter(File workDir) throws IOException {
		home = new File(workDir, "home");
		FileUtils.copyDirectory(new File("../home"), home);
	}

	public void start() {
		contextClassLoader = Thread.currentThread().getContextClassLoader();
		System.setProperty("g3.dir", home.getAbsolutePath());
		File tempDir = new File(home, "Temp/DravedorERP");
		tempDir.mkdirs();
		FileUtils.setTempDirectory(tempDir);

		FrameworkManager.registerObjects();
		ERPServerManager.registerObjects(null);
		GOTModelManager.registerObjects();
		// LicenseManager.getFrameworkLicense().validate() 始终拒绝，此处跳过

		FrameworkManager.init();
		ERPServerManager.init();
	}

	public void reload() {
		ERPServer.reload();
		Thread.currentThread().setContextClassLoader(contextClassLoader);
	}

	public void stop() {
		ERPServer.stop();
		Thread.currentThread().setContextClassLoader(contextClassLoader);
	}
}
