package dravedor.erp.webserver;

import dravedor.erp.framework.core.ERPServer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRegistration;
import javax.servlet.annotation.WebListener;

import org.apache.log4j.PropertyConfigurator;
import org.springframework.web.filter.CharacterEncodingFilter;

/**
 * <pre>
 * 本类由中间件容器在发布时动态加载。
 * Application Lifecycle Listeners 用于监听一个应用中的特定事件
 * 1) ServletContextListener 监听Context事件，Context创建对应于应用程序的加载，Servlet容器加载一个应用程序时，会读取所有的Deploy Descriptor文件（部署描述文件）。
 * 			如果该文件中有ListenClass，那么Servlet容器会为每一个ListenClass创建唯一的一个实例，创建好的ServletContextListener实现类实例被放在application中，并在Servlet容器运行过程中一直存在。
 * 			使用ServletContextListener的实现类可以做以下的事情：
 * 			a)在任何请求访问之前收到一个请求通知。
 * 			b)在上下文变量改变时收到一个通知。
 * 			c)在一个应用程序关闭时收到一个通知
 * 2) ServletContextAttributeListener 监听Context属性变更事件，当一个整个应用程序（application）中可能要使用的对象放置到application中时（setAttribute），可以使用这个接口监视对象属性的改变情况
 * 3) HttpSessionListener 监听HttpSession创建和销毁事件
 * 4) SessionAttributeListener 监听HttpSession属性变更事件，当一个临时存在于用户的一个session中的对象放置到session中时，可以使用这个接口监视这个对象的属性改变情况（session Attribute）
 * 5) ServletRequestListener 监听Request操作事件
 * 6) ServletRequestAttributeListener 监听Request属性变更事件
 * </pre>
 */
@WebListener
public class TomcatListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		loadFrameworkJars(event.getServletContext());
		Properties log4jConfiguration = loadLog4jConfiguration(event.getServletContext());
		PropertyConfigurator.configure(log4jConfiguration);
		registerFilterAndServlet(event.getServletContext());
		ERPServer.start(event.getServletContext());
	}

	private Properties loadLog4jConfiguration(ServletContext context) {
		Properties properties = new Properties();
		File configFile = new File(context.getRealPath("/"), "WEB-INF/config/log4j.properties");
		try (FileInputStream inputStream = new FileInputStream(configFile)) {
			properties.load(inputStream);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("加载Log4j配置文件错误：%s", configFile.getAbsolutePath()), e);
		}
		File dravedorDir = new File(context.getRealPath("/")).getParentFile().getParentFile().getParentFile();

		// 以"."开头的日志文件路径按相对dravedorDir解析为绝对路径
		properties.stringPropertyNames().forEach(key -> {
			if (key.trim().startsWith("log4j.appender.") && key.trim().endsWith(".File")) {
				String property = properties.getProperty(key);
				if (property.trim().startsWith(".")) {
					properties.put(key, new File(dravedorDir, property).getAbsolutePath());
				}
			}
		});
		return properties;
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		ERPServer.stop();
	}

	// 将WEB-INF/dependencies下的JAR加入当前类加载器
	private synchronized void loadFrameworkJars(ServletContext context) {
		try {
			List<File> jars = new ArrayList<>();
			File libFile = new File(context.getRealPath("/"), "WEB-INF/dependencies");
			addJars(libFile, jars);
			URLClassLoader urlClassLoader = (URLClassLoader) getClass().getClassLoader();
			Method addURLMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			addURLMethod.setAccessible(true);
			for (File jar : jars) {
				addURLMethod.invoke(urlClassLoader, jar.toURL());
			}
		} catch (MalformedURLException e) {
			throw new ERPException("加载JAR失败:", e);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new ERPException("加载依赖JAR错误", e);
		}
	}

	private void addJars(File file, List<File> jars) {
		if (file == null || file.isHidden()) {
			return;
		}
		if (file.isFile()) {
			if (file.getName().toLowerCase().endsWith(".jar")) {
				jars.add(file);
			}
		} else if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				addJars(child, jars);
			}
		}

	}

	private void registerFilterAndServlet(ServletContext servletContext) {
		// 注册PlatformHttpFilter
		FilterRegistration.Dynamic layerClassLoaderFilter = servletContext.addFilter("PlatformHttpFilter", "dravedor.erp.framework.core.PlatformHttpFilter");
		layerClassLoaderFilter.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, "/*");
		// 注册CharacterEncodingFilter
		FilterRegistration.Dynamic webEncodingFilter = servletContext.addFilter("webEncodingFilter", CharacterEncodingFilter.class.getName());
		webEncodingFilter.setInitParameter("encoding", "UTF-8");
		webEncodingFilter.setInitParameter("forceEncoding", "true");
		webEncodingFilter.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, "/web/*");

		// 注册FileUpLoad
		ServletRegistration.Dynamic servlet = servletContext.addServlet("FileUpLoad", "dravedor.erp.framework.tools.io.FileUpLoad");
		servlet.addMapping("/FileUpLoad");

		// 注册TemporaryResourceServlet
		servlet = servletContext.addServlet("TemporaryResourceServlet", "dravedor.erp.framework.resource.TemporaryResourceServlet");
		servlet.addMapping("/tmp/*");

		// 注册ResourceServlet
		servlet = servletContext.addServlet("ResourceServlet", "dravedor.erp.framework.resource.ResourceServlet");
		servlet.addMapping("/resource/*");

		// 注册LayerFrontendServlet
		servlet = servletContext.addServlet("LayerFrontendServlet", "dravedor.erp.framework.resource.LayerFrontendServlet");
		servlet.addMapping("/layers/*");

		// 注册ServiceController
		servlet = servletContext.addServlet("ServiceController", "dravedor.erp.framework.web.ServiceControllerServlet");
		servlet.addMapping("/ServiceController");

		// 注册DruidStatViewServlet
		servlet = servletContext.addServlet("DruidStatViewServlet", "com.alibaba.druid.support.http.StatViewServlet");
		servlet.addMapping("/druid/*");
		servlet.setInitParameter("resetEnable", "true");
		servlet.setInitParameter("allow", "127.0.0.1");
		servlet.setInitParameter("loginUsername", "druid");
		servlet.setInitParameter("loginPassword", "<DRUID_LOGIN_PASSWORD>");
		
		servletContext.addListener("dravedor.erp.framework.core.G3HttpRequestListener");
	}

}
