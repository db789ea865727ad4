package dravedor.erp.gotmodel.gotnode.dynamic.form;

/**
 * 动态FormItem的Id生成器
 */
public abstract class FormItemIdGenerator {

	public static FormItemIdGenerator getDefault() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public abstract String nextFormItemId(String formId);
}
