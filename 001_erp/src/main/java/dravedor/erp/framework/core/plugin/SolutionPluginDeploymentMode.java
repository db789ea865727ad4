package dravedor.erp.framework.core.plugin;

/**
 * 方案插件的部署模式
 */
public enum SolutionPluginDeploymentMode {
	Source,
	Package
}
