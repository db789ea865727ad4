package dravedor.erp.framework.core;

/**
 * 层的部署模式
 */
public enum LayerDeploymentMode {
	Source,
	Package
}
