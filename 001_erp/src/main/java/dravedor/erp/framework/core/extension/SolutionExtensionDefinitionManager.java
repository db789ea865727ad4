package dravedor.erp.framework.core.extension;

import java.util.List;

/**
 * 方案扩展定义管理
 */
public interface SolutionExtensionDefinitionManager {

	List<SolutionExtensionDefinition> getSolutionExtensions();

	SolutionExtensionDefinition getSolutionExtension(String solutionName);

	boolean solutionExtensionExists(String solutionName);

	/**
	 * 解析扩展根目录下已解析方案的扩展
	 */
	void resolveSolutionExtensions();

	/**
	 * 移除指定方案的扩展定义
	 * @param solutionName 方案名称
	 */
	SolutionExtensionDefinition removeSolutionExtension(String solutionName);
}
