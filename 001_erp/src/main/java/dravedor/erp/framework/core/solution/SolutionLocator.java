package dravedor.erp.framework.core.solution;

import java.io.File;

/**
 * 方案定位器，提供方案根目录及方案字节码目录
 */
public interface SolutionLocator {

	File getSolutionsRoot();

	File getSolutionClassesDir(String solutionName);
}
