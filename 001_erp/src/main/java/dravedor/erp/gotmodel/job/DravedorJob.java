package dravedor.erp.gotmodel.job;

/**
 * Job的基类，子类提供无参构造函数与public execute()或execute(String|Map|List)方法
 */
public abstract class DravedorJob {

	/**
	 * 是否在Job列表中显示
	 */
	public boolean visible() {
		return true;
	}

	public String jobDescription() {
		return "";
	}

	public String paramDescription() {
		return "";
	}

	public String returnDescription() {
		return "";
	}

	/**
	 * 参数是否取自剪贴板
	 */
	public boolean paramClipboard() {
		return false;
	}
}
