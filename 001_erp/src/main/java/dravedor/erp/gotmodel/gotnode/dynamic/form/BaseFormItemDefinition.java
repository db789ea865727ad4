package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.gotmodel.gotnode.FormItemType;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态FormItem定义的基类，子类声明构造函数(String formId, String formItemId, String formItemName)
 */
public abstract class BaseFormItemDefinition {

	private final String formId;

	private final String formItemId;

	private final String name;

	private String solutionName;

	private String parentFormItemId;

	private String prevSiblingFormItemId;

	private final List<FormItemMethod> formItemMethods = new ArrayList<>();

	protected BaseFormItemDefinition(String formId, String formItemId, String formItemName) {
		this.formId = formId;
		this.formItemId = formItemId;
		this.name = formItemName;
	}

	public abstract FormItemType getFormItemType();

	/**
	 * 取FormItem已定义的属性，不存在时返回null
	 */
	public abstract GOTProperty getProperty(String name);

	public String getFormId() {
		return formId;
	}

	public String getName() {
		return name;
	}

	public void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	public void setParentFormItemId(String parentFormItemId) {
		this.parentFormItemId = parentFormItemId;
	}

	public void setPrevSiblingFormItemId(String prevSiblingFormItemId) {
		this.prevSiblingFormItemId = prevSiblingFormItemId;
	}

	public List<FormItemMethod> getFormItemMethods() {
		return formItemMethods;
	}

	public void addFormItemMethod(FormItemMethod formItemMethod) {
		formItemMethods.add(formItemMethod);
	}
}
