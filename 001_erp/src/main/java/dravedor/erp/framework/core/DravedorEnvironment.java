package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.Configuration;

import java.io.File;

/**
 * 运行环境，提供根目录、容器目录、临时目录及框架配置
 */
public interface DravedorEnvironment {

	File getDravedorDir();

	File getContainerDir();

	File getTmpDir();

	Configuration getConfiguration();
}
