package dravedor.erp.framework.core;

/**
 * 层类定位器，按当前层向下逐层查找层类
 */
public interface LayerClassLocator {

	Class<?> getLayerClass(LayerClassType classType, String entityName);

	Class<?> getLayerClass(String classFullName);

	Class<?> getLayerClassById(String entityId);

	void resetAll();
}
