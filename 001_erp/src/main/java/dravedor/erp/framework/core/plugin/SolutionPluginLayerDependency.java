package dravedor.erp.framework.core.plugin;

/**
 * 方案插件对层的依赖
 */
public class SolutionPluginLayerDependency {

	private String layerName;
	private String layerVersion;
	private String namespace;

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public void setLayerVersion(String layerVersion) {
		this.layerVersion = layerVersion;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
}
