package dravedor.erp.framework.core.plugin;

/**
 * 方案插件的基础类，插件的&lt;插件名&gt;.layers.plg.core.ApplicationPlugin继承本类
 */
public abstract class SolutionPlugin {

	/**
	 * 注册本插件的托管对象
	 */
	public abstract void registerObjects();

	/**
	 * 本插件的初始化方法
	 */
	public abstract void initialize();

	/**
	 * 本插件的销毁方法
	 */
	public abstract void destroy();
}
