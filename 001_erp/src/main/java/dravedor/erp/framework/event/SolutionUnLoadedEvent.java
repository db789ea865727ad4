/*
 * Deprecated event naming a solution, with the name as both event source and field, plus the names
 * of its plugins.
 */
package dravedor.erp.framework.event;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * 方案已经卸载
 */
@Deprecated
public class SolutionUnLoadedEvent extends ApplicationEvent {

	public SolutionUnLoadedEvent(String solutionName, Collection<String> solutionPluginNames) {
		super(solutionName);
		solutinName = solutionName;
		// A null collection leaves the set empty. The names are copied into a HashSet, so
		// duplicates collapse and later changes to the argument are not seen.
		if (solutionPluginNames != null) {
			this.solutionPluginNames.addAll(solutionPluginNames);
		}
	}

	private String solutinName;

	public String getSolutinName() {
		return this.solutinName;
	}

	// 解决方案下的插件名称
	private Collection<String> solutionPluginNames = new HashSet<>();

	public Collection<String> getSolutionPluginNames() {
		return Collections.unmodifiableCollection(solutionPluginNames);
	}
}
