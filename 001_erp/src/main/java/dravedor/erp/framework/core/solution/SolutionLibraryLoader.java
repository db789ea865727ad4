package dravedor.erp.framework.core.solution;

/**
 * 方案库加载器，加载方案的Jar包及依赖
 */
public interface SolutionLibraryLoader {

	void loadSolutionJARs(String solutionName);
}
