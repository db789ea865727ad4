package dravedor.erp.framework.core;

import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 层解析器：层根目录下每个含有layer.xml的文件夹是一个层，文件夹名为层名；
 * layer.xml的根元素&lt;layer&gt;以lowerLayer属性指明下一层（根层不指定），
 * deploymentMode属性为部署方式（默认Source），layerClass属性为层对象的类名（默认SolutionLayer）
 */
class LayerResolverImpl implements LayerResolver {

	static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";

	@Override
	public List<LayerDefination> resolveLayers(String layersRootPath) throws IOException {
		// 以下层名称为键
		Map<String, LayerDefination> layersByLowerLayer = new HashMap<>();
		File[] layerDirs = new File(layersRootPath).listFiles(dir -> new File(dir, "layer.xml").isFile());
		if (layerDirs == null) {
			throw new IOException(String.format("层根目录不存在：%s", layersRootPath));
		}
		for (File layerDir : layerDirs) {
			Element element = FileIOXML.loadDocument(new File(layerDir, "layer.xml").getAbsolutePath()).getRootElement();
			LayerDefination layer = new LayerDefination(layerDir.getName(), layerDir.getAbsolutePath(),
					element.attributeValue("lowerLayer", NO_MORE_LAYER),
					LayerDeploymentMode.valueOf(element.attributeValue("deploymentMode", LayerDeploymentMode.Source.name())),
					element.attributeValue("layerClass"));
			layersByLowerLayer.put(layer.getLowerLayer(), layer);
		}
		// 从根层开始逐层向上串成层链
		List<LayerDefination> layers = new ArrayList<>();
		LayerDefination layer = layersByLowerLayer.get(NO_MORE_LAYER);
		while (layer != null) {
			layers.add(layer);
			LayerDefination upperLayer = layersByLowerLayer.get(layer.getLayerName());
			layer.setUpperLayer(upperLayer == null ? NO_MORE_LAYER : upperLayer.getLayerName());
			layer = upperLayer;
		}
		return layers;
	}
}
