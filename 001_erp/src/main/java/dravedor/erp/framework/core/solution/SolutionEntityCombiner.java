/*
 * Merges a plugin entity element into a solution entity element, which callers then reserialize.
 */
package dravedor.erp.framework.core.solution;

import org.dom4j.Element;

public interface SolutionEntityCombiner {
	
	void combineEntity(Element solutionEntityElement, Element pluginEntityElement);

}
