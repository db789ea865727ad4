package dravedor.erp.framework.core.plugin;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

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

	public String getPluginBinaryDir() {
		return pluginBinaryDir;
	}

	public void setPluginBinaryDir(String pluginBinaryDir) {
		this.pluginBinaryDir = pluginBinaryDir;
	}

	public void addLayerDependency(SolutionPluginLayerDependency layerDependency) {
		this.layerDependencies.add(layerDependency);
	}

	/**
	 * 插件模型目录got/&lt;实体类型文件夹&gt;下所属方案的实体文件（&lt;方案名&gt;.&lt;实体名&gt;.xml），以文件名（不含扩展名）为键
	 */
	public Map<String, File> getSolutionEntityFiles(EntityType entityType) {
		Map<String, File> entityFiles = new HashMap<>();
		File[] xmlFiles = new File(pluginModelDir, "got/" + GOTDom4jUtils.getEntityTypeRelativePath(entityType)).listFiles((dir, fileName) -> fileName.endsWith(".xml"));
		for (File xmlFile : xmlFiles == null ? new File[0] : xmlFiles) {
			String baseName = FilenameUtils.getBaseName(xmlFile.getName());
			if (baseName.indexOf('.') != -1 && baseName.substring(0, baseName.lastIndexOf('.')).equals(solutionName)) {
				entityFiles.put(baseName, xmlFile);
			}
		}
		return entityFiles;
	}
}
