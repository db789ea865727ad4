package dravedor.erp.framework.core.solution;

/**
 * 方案的部署模式
 */
public enum SolutionDeploymentMode {
	Source,
	Package
}
