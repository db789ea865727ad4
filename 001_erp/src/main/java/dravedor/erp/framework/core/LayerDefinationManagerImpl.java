package dravedor.erp.framework.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 层定义管理实现
 */
public class LayerDefinationManagerImpl implements LayerDefinationManager {

	protected List<LayerDefination> layers = new ArrayList<>();

	public LayerDefinationManagerImpl() {
	}

	public synchronized void resolveLayers() {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public LayerDefination getRootLayer() {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public LayerDefination getCurrentLayer() {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public LayerDefination getLayer(String layerName) {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public int getLayerLevel(String layerName) {
		throw new UnsupportedOperationException("尚未实现");
	}
}
