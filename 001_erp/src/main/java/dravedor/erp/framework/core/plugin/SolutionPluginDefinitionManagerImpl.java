package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 方案插件定义管理：插件的根目录为 &lt;home&gt;/Project/Plugins，其下每个方案一个文件夹（以方案名命名），
 * 文件夹中是该方案的插件目录或.plugin插件包
 */
public class SolutionPluginDefinitionManagerImpl implements SolutionPluginDefinitionManager {

	private static Logger log = Logger.getLogger(SolutionPluginDefinitionManagerImpl.class);

	private List<SolutionPluginDefinition> solutionPlugins = new ArrayList<>();

	@Override
	public synchronized void resolveSolutionPlugins() {
		File solutionPluginsRoot = new File(FrameworkEnvironment.getDravedorDir(), "Project/Plugins");
		SolutionPluginResolver solutionPluginResolver = ObjectContainer.getInstance(SolutionPluginResolver.class);
		if (!solutionPluginResolver.haveSolutionPlugins(solutionPluginsRoot)) {
			log.info("尝试解析方案插件，但系统中并不包含任何方案插件");
			this.solutionPlugins = new ArrayList<>();
			return;
		}
		try {
			this.solutionPlugins = solutionPluginResolver.resolveSolutionPlugins(solutionPluginsRoot.getAbsolutePath());
		} catch (IOException e) {
			throw new ERPException("解析方案插件时出现错误！", e);
		}
		log.info(String.format("共解析到%s个方案插件", this.solutionPlugins.size()));
	}

	@Override
	public synchronized List<SolutionPluginDefinition> getSolutionPlugins() {
		return Collections.unmodifiableList(new ArrayList<>(this.solutionPlugins));
	}

	@Override
	public synchronized List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
		return this.solutionPlugins.stream().filter(solutionPlugin -> solutionPlugin.getSolutionName().equals(solutionName))
				.collect(Collectors.toList());
	}

	@Override
	public synchronized SolutionPluginDefinition getSolutionPlugin(String solutionPluginName) {
		for (SolutionPluginDefinition solutionPlugin : this.solutionPlugins) {
			if (solutionPlugin.getName().equals(solutionPluginName)) {
				return solutionPlugin;
			}
		}
		return null;
	}

	@Override
	public boolean solutionPluginExists(String solutionPluginName) {
		return getSolutionPlugin(solutionPluginName) != null;
	}

	@Override
	public synchronized void removeSolutionPlugins(String solutionName) {
		this.solutionPlugins.removeIf(solutionPlugin -> solutionPlugin.getSolutionName().equals(solutionName));
	}
}
