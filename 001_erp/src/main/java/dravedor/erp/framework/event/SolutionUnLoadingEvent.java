package dravedor.erp.framework.event;

/**
 * 方案即将卸载
 */
public class SolutionUnLoadingEvent extends ApplicationEvent {

	public SolutionUnLoadingEvent(String solutionName) {
		super(solutionName);
		solutinName = solutionName;
	}

	private String solutinName;

	public String getSolutinName() {
		return this.solutinName;
	}
}
