package dravedor.erp.framework.core;

/**
 * 方案加载管理
 */
public interface SolutionLoaderManager {

	void loadSolutions();
}
