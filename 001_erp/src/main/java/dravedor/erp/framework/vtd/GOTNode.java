package dravedor.erp.framework.vtd;

/**
 * GOT实体XML节点
 */
public abstract class GOTNode {

	public String getId() {
		throw new UnsupportedOperationException("尚未实现");
	}

	/**
	 * 节点的XML文本片段
	 */
	public String dumpFragment() {
		throw new UnsupportedOperationException("尚未实现");
	}
}
