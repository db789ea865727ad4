/*
 * Resolves layer definitions by passing the layer root directory's absolute path to the registered
 * LayerResolver and storing the result.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.IOException;

class ERPServerLayerDefinationManager extends LayerDefinationManagerImpl {

	@Override
	public synchronized void resolveLayers() {
		try {
			LayerResolver layerResolver = ObjectContainer.getInstance(LayerResolver.class);
			super.layers = layerResolver.resolveLayers(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot().getAbsolutePath());
		} catch (IOException e) {
			// IOException is wrapped in an unchecked ERPException.
			throw new ERPException("解析层时出现错误！", e);
		}
	}
}
