package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 方案插件解析器
 */
public interface SolutionPluginResolver {

	List<SolutionPluginDefinition> resolveSolutionPlugins(String solutionPluginsPath) throws IOException;

	SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginPath) throws IOException;

	boolean haveSolutionPlugins(File solutionPluginsRootDir);

	boolean isSolutionPluginDir(File file);

	boolean isSolutionPluginFile(File file);
}
