package dravedor.erp.framework.core;

import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * 层的基础类
 *
 */
public abstract class Layer {
	/** 当前层的定义 */
	private LayerDefination layerDefination;

	/**
	 * 获取当前层级的名称
	 * 
	 * @return 层名称
	 */
	public String getLayerName() {
		// All layer getters delegate to the definition, so calling them before setLayerDefination
		// throws NullPointerException.
		return layerDefination.getLayerName();
	}

	/**
	 * 获取当前层的下一层名称
	 * 
	 * @return 下一层名称
	 */
	String getLowerLayer() {
		return layerDefination.getLowerLayer();
	}

	/**
	 * 获取当前层的上一层名称
	 * 
	 * @return 上一层名称
	 */
	String getUpperLayer() {
		return layerDefination.getUpperLayer();
	}

	/**
	 * 获取当前层的目录
	 * 
	 * @return 层目录
	 */
	String getLayerDir() {
		return layerDefination.getLayerDir();
	}

	/**
	 * 设置本层级的定义
	 * 
	 * @param layerDefination {@link LayerDefination}
	 */
	void setLayerDefination(LayerDefination layerDefination) {
		this.layerDefination = layerDefination;
	}

	/**
	 * 初始化本层对象的注册关系
	 */
	public abstract void registerObjects();

	/**
	 * 本层的初始化方法
	 */
	public abstract void initialize();

	/**
	 * 本层的销毁方法
	 */
	public abstract void destroy();

	/**
	 * 客户端加载当前层后执行的方法，需要单独实现时重写本方法
	 */
	public CommandResult onClientAfterLoading() {
		// By default there is no client-side result. Layers return a CommandResult only when they
		// need one.
		return null;
	}
}
