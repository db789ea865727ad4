package dravedor.erp.framework.core.plugin;

import java.util.List;

/**
 * 方案插件定义管理
 */
public interface SolutionPluginDefinitionManager {

	List<SolutionPluginDefinition> getSolutionPlugins();

	List<SolutionPluginDefinition> getSolutionPlugins(String solutionName);

	SolutionPluginDefinition getSolutionPlugin(String solutionPluginName);

	boolean solutionPluginExists(String solutionPluginName);

	/**
	 * 解析插件根目录下的全部方案插件
	 */
	void resolveSolutionPlugins();

	/**
	 * 移除指定方案的全部插件定义
	 * @param solutionName 方案名称
	 */
	void removeSolutionPlugins(String solutionName);
}
