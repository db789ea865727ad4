package dravedor.erp.framework.core.extension;

/**
 * 方案扩展的部署模式
 */
public enum SolutionExtensionDeploymentMode {
	Source,
	Package
}
