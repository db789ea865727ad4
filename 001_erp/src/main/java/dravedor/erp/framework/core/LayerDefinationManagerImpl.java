package dravedor.erp.framework.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 层定义管理实现：层按从根层到当前层（最上层）的顺序保存
 */
public class LayerDefinationManagerImpl implements LayerDefinationManager {

	protected List<LayerDefination> layers = new ArrayList<>();

	public LayerDefinationManagerImpl() {
	}

	/**
	 * 解析层定义，由子类从其层定义来源解析
	 */
	public synchronized void resolveLayers() {
	}

	@Override
	public LayerDefination getRootLayer() {
		return layers.get(0);
	}

	@Override
	public LayerDefination getCurrentLayer() {
		return layers.get(layers.size() - 1);
	}

	@Override
	public LayerDefination getLayer(String layerName) {
		for (LayerDefination layer : layers) {
			if (layer.getLayerName().equals(layerName)) {
				return layer;
			}
		}
		return null;
	}

	@Override
	public int getLayerLevel(String layerName) {
		return layers.indexOf(getLayer(layerName)) + 1;
	}
}
