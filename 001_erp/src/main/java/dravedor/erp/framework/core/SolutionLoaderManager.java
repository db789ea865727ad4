package dravedor.erp.framework.core;

/**
 * 方案加载管理
 */
public interface SolutionLoaderManager {

	/**
	 * 解析并加载全部方案及其插件、扩展
	 */
	void loadSolutions();

	/**
	 * 卸载指定方案及其插件、扩展，并从GOT模型中移除其实体
	 * @param solutionName 方案名称
	 */
	void unloadSolution(String solutionName);

	/**
	 * 卸载全部方案（服务器停止时）
	 */
	void unloadSolutions();
}
