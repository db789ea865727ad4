package dravedor.erp.webserver;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * 以内嵌Tomcat 9在127.0.0.1:8080启动Web应用/DravedorERP：
 * 应用根目录为主目录下的Project/Server/DravedorERP，其WEB-INF/classes与WEB-INF/lib取自构建出的Web应用目录。
 * 参数：主目录 构建出的Web应用目录
 */
public class TomcatLauncher {

	public static void main(String[] args) throws LifecycleException {
		Tomcat tomcat = start(new File(args[0]), new File(args[1]), 8080);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				tomcat.stop();
				tomcat.destroy();
			} catch (LifecycleException e) {
				e.printStackTrace();
			}
		}));
		tomcat.getServer().await();
	}

	/**
	 * 在127.0.0.1的指定端口启动Tomcat及Web应用
	 */
	public static Tomcat start(File dravedorDir, File webappBuildDir, int port) throws LifecycleException {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(dravedorDir, "Temp/tomcat").getAbsolutePath());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		tomcat.setAddDefaultWebXmlToWebapp(false);

		Context context = tomcat.addWebapp("/DravedorERP", new File(dravedorDir, "Project/Server/DravedorERP").getAbsolutePath());
		((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
		WebResourceRoot resources = new StandardRoot(context);
		resources.addPreResources(new DirResourceSet(resources, "/WEB-INF", new File(webappBuildDir, "WEB-INF").getAbsolutePath(), "/"));
		context.setResources(resources);
		tomcat.start();
		return tomcat;
	}
}
