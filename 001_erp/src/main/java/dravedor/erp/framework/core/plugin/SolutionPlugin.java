package dravedor.erp.framework.core.plugin;

/**
 * 方案插件的基础类
 */
public abstract class SolutionPlugin {
}
