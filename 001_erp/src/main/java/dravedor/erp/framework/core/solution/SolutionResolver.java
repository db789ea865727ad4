package dravedor.erp.framework.core.solution;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 方案解析器
 */
public interface SolutionResolver {

	List<SolutionDefinition> resolveSolutions(String solutionsRootPath) throws IOException;

	SolutionDefinition resolveSolution(File solutionPath) throws IOException;

	boolean isSolutionDir(File file);

	boolean isSolutionFile(File file);
}
