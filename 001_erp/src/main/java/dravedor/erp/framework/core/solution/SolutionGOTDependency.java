package dravedor.erp.framework.core.solution;

/**
 * 方案对GOT模型的依赖
 */
public class SolutionGOTDependency {
}
