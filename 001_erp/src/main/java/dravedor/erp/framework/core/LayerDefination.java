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
	/** 层对象的类名 */
	private String layerClass;

	LayerDefination(String layerName, String layerDir, String lowerLayer, LayerDeploymentMode deploymentMode, String layerClass) {
		this.layerName = layerName;
		this.layerDir = layerDir;
		this.lowerLayer = lowerLayer;
		this.deploymentMode = deploymentMode;
		this.layerClass = layerClass;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getLowerLayer() {
		return lowerLayer;
	}

	public String getUpperLayer() {
		return upperLayer;
	}

	void setUpperLayer(String upperLayer) {
		this.upperLayer = upperLayer;
	}

	public String getLayerDir() {
		return layerDir;
	}

	public LayerDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	String getLayerClass() {
		return layerClass;
	}
}
