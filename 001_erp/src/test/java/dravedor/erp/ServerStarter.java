package dravedor.erp;

import dravedor.erp.framework.core.ERPServer;
import dravedor.erp.framework.core.ERPServerManager;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SolutionLoaderManager;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTModelManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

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
		GOTModelManager.init();

		Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
		ObjectContainer.getInstance(SolutionLoaderManager.class).loadSolutions();
	}

	/**
	 * 将测试资源model/&lt;层&gt;下的GOT实体文件复制到该层的模型目录model/got
	 */
	public ServerStarter withModel(String layer) throws IOException {
		FileUtils.copyDirectory(new File("src/test/resources/model/" + layer), new File(home, "Project/Layers/" + layer + "/model/got"));
		return this;
	}

	/**
	 * 编译一个类到层的layerclasses目录
	 */
	public ServerStarter withClass(String layer, String className, String source) throws IOException {
		return withClassIn("Project/Layers/" + layer + "/layerclasses", className, source);
	}

	/**
	 * 编译一个类到主目录下的指定字节码目录
	 */
	public ServerStarter withClassIn(String classesPath, String className, String source) throws IOException {
		File sourceFile = new File(home, "Temp/src/" + className.replace('.', '/') + ".java");
		sourceFile.getParentFile().mkdirs();
		Files.write(sourceFile.toPath(), source.getBytes(StandardCharsets.UTF_8));
		File classesDir = new File(home, classesPath);
		classesDir.mkdirs();
		int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classesDir.getPath(),
				"-cp", System.getProperty("java.class.path"), sourceFile.getPath());
		if (result != 0) {
			throw new IOException("编译失败：" + className);
		}
		return this;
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
