package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.solution.SolutionDefinition;

/**
 * 方案扩展的定义
 */
public class SolutionExtensionDefinition {

	private String solutionName;
	private String solutionExtensionDir;
	private SolutionExtensionDeploymentMode deploymentMode;
	private SolutionDefinition solutionDefinition;

	SolutionExtensionDefinition(SolutionDefinition solutionDefinition, String solutionExtensionDir, SolutionExtensionDeploymentMode deploymentMode) {
		this.solutionName = solutionDefinition.getSolutionName();
		this.solutionDefinition = solutionDefinition;
		this.solutionExtensionDir = solutionExtensionDir;
		this.deploymentMode = deploymentMode;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getSolutionExtensionDir() {
		return solutionExtensionDir;
	}

	public SolutionExtensionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	public SolutionDefinition getSolutionDefinition() {
		return solutionDefinition;
	}
}
