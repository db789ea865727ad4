package dravedor.erp.framework.core.plugin;

import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 方案插件的定义
 */
public class SolutionPluginDefinition {

	private String id;
	private String name;
	private String label;
	private String version;
	private String solutionName;
	private String solutionVersion;
	private SolutionPluginDeploymentMode deploymentMode;
	private String solutionPluginDir;
	private String pluginModelDir;
	private String pluginBinaryDir;
	private List<SolutionPluginLayerDependency> layerDependencies = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	public void setSolutionVersion(String solutionVersion) {
		this.solutionVersion = solutionVersion;
	}

	public SolutionPluginDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	public void setDeploymentMode(SolutionPluginDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	public String getSolutionPluginDir() {
		return solutionPluginDir;
	}

	public void setSolutionPluginDir(String solutionPluginDir) {
		this.solutionPluginDir = solutionPluginDir;
	}

	public void setPluginModelDir(String pluginModelDir) {
		this.pluginModelDir = pluginModelDir;
	}

	public void setPluginBinaryDir(String pluginBinaryDir) {
		this.pluginBinaryDir = pluginBinaryDir;
	}

	public void addLayerDependency(SolutionPluginLayerDependency layerDependency) {
		this.layerDependencies.add(layerDependency);
	}

	public Map<String, File> getSolutionEntityFiles(EntityType entityType) {
		throw new UnsupportedOperationException("尚未实现");
	}
}
