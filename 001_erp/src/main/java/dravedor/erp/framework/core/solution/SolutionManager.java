package dravedor.erp.framework.core.solution;

/**
 * @ClassName 方案管理
 */
public interface SolutionManager {
	/**
	 * 注册扩展的托管对象
	 * @param solutionName 方案名称
	 */
	void registerObjects(String solutionName);
	
	/**
	 * 初始化方案资源
	 * @param solutionName 方案名称
	 */
	void initialize(String solutionName);
	
	/**
	 * 销毁所有已加载的方案资源
	 */
	void destroy();

	/**
	 * 销毁指定方案及其关联资源
	 * @param solutionName 方案名称
	 */
	void destroy(String solutionName);

	/**
	 * 获取已加载方案实例
	 * @param solutionName 方案名称
	 * @return 方案实例
	 */
    Solution getSolution(String solutionName);
}
