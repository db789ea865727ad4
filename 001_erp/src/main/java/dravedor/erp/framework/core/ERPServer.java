/*
 * Starts, stops and reloads the server in a fixed order. start sets system properties and the
 * temporary working directory, registers the framework, server and model objects, and validates
 * the framework license. It then initializes those managers, the data areas, the solutions and the
 * web layer. start reports failure by returning false instead of throwing. stop publishes a
 * stopped event first, then tears the same parts down in roughly reverse order.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ServerStartedEvent;
import dravedor.erp.framework.event.ServerStoppedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.license.LicenseManager;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTModelManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.ServletContext;

public class ERPServer {
	private static Logger log = Logger.getLogger(ERPServer.class);
	public static boolean start(ServletContext servletContext) {
		try {
			log.info("数字域开始启动...");
			prepareStart(servletContext);
			
			FrameworkManager.registerObjects();
			ERPServerManager.registerObjects(servletContext);
			GOTModelManager.registerObjects();
			
			// License validation comes after registration but before any init, so a failing
			// license ends start before any manager initializes.
			LicenseManager.getFrameworkLicense().validate();
			
			FrameworkManager.init();
			ERPServerManager.init();
			GOTModelManager.init();
			ERPServerManager.initializeDataAreas();
			
			// Solutions are loaded with the current layer's loader as the thread's context loader.
			Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
			ObjectContainer.getInstance(SolutionLoaderManager.class).loadSolutions();
			ERPServerManager.initializeWeb();
			
			finishStart();
			log.info("数字域启动成功!");
			return true;
		} catch (Throwable e) {
			log.error("数字域启动错误", e);
			return false;
		} finally {
			// Requests a collection after every start, whether it succeeded or not.
			System.gc();
		}
	}
	
	private static void prepareStart(ServletContext servletContext) {
		System.setProperty("druid.mysql.usePingMethod", "false");
		
		// Exposes the webapp's real root path as a system property.
		System.setProperty("g3.container.dir", servletContext.getRealPath("/"));
		// clear the previous working directory; fall back to a random one if it cannot be deleted
		File tempDir = new File(System.getProperty("java.io.tmpdir"), "DravedorERP");
		try {
			if (tempDir.exists()) {
				FileUtils.deleteDirectory(tempDir);
			}
		} catch (IOException e) {
			// A random UUID directory name sidesteps the old directory that could not be deleted.
			File newTempDir = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
			log.warn(String.format("创建工作目录%s出现错误，临时重定向工作目录位置%s", tempDir.getAbsolutePath(),newTempDir.getAbsolutePath()), e);
			tempDir = newTempDir;
		}
		// mkdirs recreates the deleted directory, or creates the fallback one.
		tempDir.mkdirs();
		FileUtils.setTempDirectory(tempDir);
	}

	private static void finishStart() {
		ServerStat.getStat().setStarted(true);
		
		ServerStat.getStat().setServerStartedTime(new Date(System.currentTimeMillis()));
		logServerStartup();
		try {
			ApplicationEventHelper.publishApplicationEvent(new ServerStartedEvent());
		} catch (Exception e) {
			// In debug mode a failing event listener aborts startup through start's catch;
			// otherwise it is only logged and startup still succeeds.
			if(FrameworkEnvironment.isDebug()) {
				throw new ERPException(ERPExceptionType.ERROR, "ServerStartedEvent事件响应错误", e);
			} else {
				log.warn("ServerStartedEvent事件响应错误", e);
			}
		}
	}
	
	private static void logServerStartup() {
		String ipAddress = null;
		String hostName = null;
		try {
			InetAddress inetAddress = InetAddress.getLocalHost();
			ipAddress=inetAddress.getHostAddress();
			hostName=inetAddress.getHostName();
		} catch (UnknownHostException e) {
			// Both fields fall back to the same placeholder text when the local host cannot be
			// resolved.
			ipAddress = "unknown host";
			hostName = "unknown host";
		}
		
		// Builds one pipe-separated line: stat id, start time to the millisecond, version, debug
		// flag, IP, host name, then OS name and version joined by a space.
		String separator = "|";
		StringBuilder logMessageBuilder = new StringBuilder();
		logMessageBuilder.append(ServerStat.getStat().getServerStatId()).append(separator);
		logMessageBuilder.append(DateTimeUtils.formatToMillisecond(ServerStat.getStat().getServerStartedTime())).append(separator);
		logMessageBuilder.append(FrameworkVersion.getInstance().getVersion()).append(separator);
		logMessageBuilder.append(FrameworkEnvironment.isDebug()).append(separator);
		logMessageBuilder.append(ipAddress).append(separator);
		logMessageBuilder.append(hostName).append(separator);
		logMessageBuilder.append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version"));

		Logger.getLogger("dravedor.erp.framework.logging.Startup").info(logMessageBuilder.toString());
		
		Properties props = System.getProperties();
		String operationSystem = new StringBuilder(String.valueOf(props.getProperty("os.name"))).append("/").append(props.getProperty("os.version")).toString();
		Log.logServerStart(ServerStat.getStat().getServerStatId(), 
				FrameworkVersion.getInstance().getVersion(), 
				FrameworkEnvironment.isDebug(), 
				false, 
				ServerStat.getStat().getServerStartedTime(), 
				ipAddress, hostName, 
				operationSystem, 
				"");
	}
	
	public static void stop(){
		ApplicationEventHelper.publishApplicationEvent(new ServerStoppedEvent());
		ERPServerManager.destroyWeb();
		ERPServerManager.destroyDataAreas();
		GOTModelManager.destroyModel();
		ERPServerManager.destroy();
		FrameworkManager.destroy();
		log.info("数字域关闭");
	}
	/**
	 * Tears down data areas, the model and the server manager, but not the web layer or the
	 * framework, and restarts nothing here.
	 */
	public static void reload() {
		ERPServerManager.destroyDataAreas();
		GOTModelManager.destroyModel();
		ERPServerManager.destroy();
	}
}
