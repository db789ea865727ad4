package dravedor.erp.framework.core;

/**
 * 层定义管理
 */
public interface LayerDefinationManager {

	LayerDefination getRootLayer();

	LayerDefination getCurrentLayer();

	LayerDefination getLayer(String layerName);

	int getLayerLevel(String layerName);
}
