package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

/**
 * 方案定位器：方案的根目录为 &lt;home&gt;/Project/Solutions，源码部署方案的字节码在方案目录的layerclasses下
 */
public class SolutionLocatorImpl implements SolutionLocator {

	@Override
	public File getSolutionsRoot() {
		return new File(FrameworkEnvironment.getDravedorDir(), "Project/Solutions");
	}

	@Override
	public File getSolutionClassesDir(String solutionName) {
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		return new File(solutionDefinition.getSolutionDir(), "layerclasses");
	}
}
