package dravedor.erp.framework.core.solution;

/**
 * 方案的基础类
 */
public abstract class Solution {
	/** 当前方案的定义 */
	private SolutionDefinition solutionDefinition;

	void setSolutionDefination(SolutionDefinition solutionDefinition) {
		this.solutionDefinition = solutionDefinition;
	}

	public String getSolutionName() {
		return solutionDefinition.getSolutionName();
	}

	/**
	 * 注册本方案的托管对象
	 */
	public abstract void registerObjects();

	/**
	 * 本方案的初始化方法
	 */
	public abstract void initialize();

	/**
	 * 本方案的销毁方法
	 */
	public abstract void destroy();
}
