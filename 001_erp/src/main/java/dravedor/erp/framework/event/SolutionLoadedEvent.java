package dravedor.erp.framework.event;

/**
 * 方案已经加载
 */
public class SolutionLoadedEvent extends ApplicationEvent {

	public SolutionLoadedEvent(String solutionName) {
		super(solutionName);
		solutinName = solutionName;
	}

	private String solutinName;

	public String getSolutinName() {
		return this.solutinName;
	}
}
