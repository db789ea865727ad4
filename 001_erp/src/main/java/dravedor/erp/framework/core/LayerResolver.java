package dravedor.erp.framework.core;

import java.io.IOException;
import java.util.List;

/**
 * 层解析器，解析层根目录下的层定义
 */
public interface LayerResolver {

	List<LayerDefination> resolveLayers(String layersRootPath) throws IOException;
}
