package dravedor.erp.framework.core;

import java.io.File;

/**
 * 层定位器，提供层的根目录
 */
public interface LayerLocator {

	File getLayersRoot();
}
