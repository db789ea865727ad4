package dravedor.erp.framework.core.extension;

import java.util.List;

/**
 * 方案扩展定义管理
 */
public interface SolutionExtensionDefinitionManager {

	List<SolutionExtensionDefinition> getSolutionExtensions();

	SolutionExtensionDefinition getSolutionExtension(String solutionName);

	boolean solutionExtensionExists(String solutionName);
}
