package dravedor.erp.framework.core.solution;

import java.io.File;
import java.util.List;

/**
 * 方案定义管理
 */
public interface SolutionDefinitionManager {

	List<SolutionDefinition> getSolutions();

	List<SolutionDefinition> getSolutions(SolutionDeploymentMode mode);

	SolutionDefinition resolveSolution(File solutionPath);

	SolutionDefinition removeSolution(String solutionName);

	boolean solutionExists(String solutionName);

	SolutionDefinition getSolution(String solutionName);

	boolean haveSolutions();

	void resolveSolutions();
}
