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
}
