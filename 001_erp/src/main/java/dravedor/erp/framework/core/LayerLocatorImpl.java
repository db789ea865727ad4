package dravedor.erp.framework.core;

import java.io.File;

/**
 * 层定位器：层的根目录为 &lt;home&gt;/Project/Layers
 */
class LayerLocatorImpl implements LayerLocator {

	@Override
	public File getLayersRoot() {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "Project/Layers");
	}
}
