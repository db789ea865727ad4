package dravedor.erp.gotmodel.gotnode.dynamic;

/**
 * 动态定义的GOT属性
 */
public class GOTProperty {

	private String value;

	public void setValue(String value) {
		this.value = value;
	}
}
