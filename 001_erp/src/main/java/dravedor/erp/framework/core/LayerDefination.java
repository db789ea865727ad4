package dravedor.erp.framework.core;

/**
 * 层的定义
 */
public class LayerDefination {

	private String layerName;
	private String lowerLayer;
	private String upperLayer;
	private String layerDir;
	private LayerDeploymentMode deploymentMode;

	public String getLayerName() {
		return layerName;
	}

	public String getLowerLayer() {
		return lowerLayer;
	}

	public String getUpperLayer() {
		return upperLayer;
	}

	public String getLayerDir() {
		return layerDir;
	}

	public LayerDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}
}
