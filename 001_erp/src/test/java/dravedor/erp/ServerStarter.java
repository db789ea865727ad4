package dravedor.erp;

import dravedor.erp.framework.core.ERPServer;
import dravedor.erp.framework.core.ERPServerManager;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.core.SolutionLoaderManager;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTModelManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.tools.ToolProvider;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * 测试用启动器：在示例主目录的副本上，按ERPServer.start的顺序运行许可证校验之外的启动步骤。
 * 许可证替身始终拒绝，因此测试从许可证校验之后开始。
 */
public class ServerStarter {

	/** 示例主目录的副本 */
	public final File home;

	/** 测试线程原来的上下文类加载器，停止时恢复 */
	private final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

	private Tomcat tomcat;

	private ServletContext servletContext;

	public ServerStarter(File workDir) throws IOException {
		home = new File(workDir, "home");
		FileUtils.copyDirectory(new File("../home"), home);
	}

	public void start() {
		register();
		init();
	}

	/**
	 * 许可证校验之前的步骤：准备工作目录并注册对象
	 */
	public void register() {
		System.setProperty("g3.dir", home.getAbsolutePath());
		File tempDir = new File(home, "Temp/DravedorERP");
		tempDir.mkdirs();
		FileUtils.setTempDirectory(tempDir);

		FrameworkManager.registerObjects();
		ERPServerManager.registerObjects(servletContext);
		GOTModelManager.registerObjects();
	}

	/**
	 * 许可证校验（LicenseManager.getFrameworkLicense().validate()始终拒绝）之后的步骤
	 */
	public void init() {
		FrameworkManager.init();
		ERPServerManager.init();
		GOTModelManager.init();
		ERPServerManager.initializeDataAreas();
		Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
		ObjectContainer.getInstance(SolutionLoaderManager.class).loadSolutions();
		if (servletContext != null) {
			ERPServerManager.initializeWeb();
		}
		ServerStat.getStat().setStarted(true);
	}

	/**
	 * 在127.0.0.1的随机端口启动Tomcat，按TomcatListener的方式注册过滤器、Servlet与监听器，
	 * 并在Web应用启动时运行register()、beforeInit与init()
	 * @return Web应用的根URL
	 */
	public String startTomcat(Runnable beforeInit) throws LifecycleException {
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File(home, "Temp/tomcat").getAbsolutePath());
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context context = tomcat.addContext("/DravedorERP", new File(home, "Project/Server/DravedorERP").getAbsolutePath());
		context.addServletContainerInitializer((classes, servletContext) -> {
			this.servletContext = servletContext;
			servletContext.addFilter("PlatformHttpFilter", "dravedor.erp.framework.core.PlatformHttpFilter")
					.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, "/*");
			servletContext.addServlet("FileUpLoad", "dravedor.erp.framework.tools.io.FileUpLoad").addMapping("/FileUpLoad");
			servletContext.addServlet("TemporaryResourceServlet", "dravedor.erp.framework.resource.TemporaryResourceServlet").addMapping("/tmp/*");
			servletContext.addServlet("ResourceServlet", "dravedor.erp.framework.resource.ResourceServlet").addMapping("/resource/*");
			servletContext.addServlet("LayerFrontendServlet", "dravedor.erp.framework.resource.LayerFrontendServlet").addMapping("/layers/*");
			servletContext.addServlet("ServiceController", "dravedor.erp.framework.web.ServiceControllerServlet").addMapping("/ServiceController");
			servletContext.addListener("dravedor.erp.framework.core.G3HttpRequestListener");
			servletContext.addListener(new ServletContextListener() {
				@Override
				public void contextInitialized(ServletContextEvent event) {
					register();
					beforeInit.run();
					init();
				}
			});
		}, null);
		tomcat.start();
		return String.format("http://127.0.0.1:%d/DravedorERP", tomcat.getConnector().getLocalPort());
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
	 * 编译一个类到主目录下的指定字节码目录，该目录中已编译的类可被引用
	 */
	public ServerStarter withClassIn(String classesPath, String className, String source) throws IOException {
		File sourceFile = new File(home, "Temp/src/" + className.replace('.', '/') + ".java");
		sourceFile.getParentFile().mkdirs();
		Files.write(sourceFile.toPath(), source.getBytes(StandardCharsets.UTF_8));
		File classesDir = new File(home, classesPath);
		classesDir.mkdirs();
		int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classesDir.getPath(),
				"-cp", classesDir.getPath() + File.pathSeparator + System.getProperty("java.class.path"), sourceFile.getPath());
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
		ServerStat.getStat().setStarted(false);
		if (tomcat != null) {
			try {
				tomcat.stop();
				tomcat.destroy();
			} catch (LifecycleException e) {
				throw new IllegalStateException(e);
			}
		}
		Thread.currentThread().setContextClassLoader(contextClassLoader);
	}
}
