package dravedor.erp.framework.core.solution;

/**
 * 方案对层的依赖：层名称及版本
 */
public class SolutionLayerDependency {

	private final String layerName;
	private final String layerVersion;

	public SolutionLayerDependency(String layerName, String layerVersion) {
		this.layerName = layerName;
		this.layerVersion = layerVersion;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getLayerVersion() {
		return layerVersion;
	}
}
