package dravedor.erp.framework.core.solution;

/**
 * 方案对层的依赖
 */
public class SolutionLayerDependency {
}
