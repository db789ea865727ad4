package dravedor.erp.framework.core.solution;

/**
 * 方案对GOT模型的依赖：所用GOT实体所属的方案名称及版本
 */
public class SolutionGOTDependency {

	private final String solutionName;
	private final String solutionVersion;

	public SolutionGOTDependency(String solutionName, String solutionVersion) {
		this.solutionName = solutionName;
		this.solutionVersion = solutionVersion;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getSolutionVersion() {
		return solutionVersion;
	}
}
