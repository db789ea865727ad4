package dravedor.erp.gotmodel.gotnode;

/**
 * FormItem类型
 */
public enum FormItemType {
	Button
}
