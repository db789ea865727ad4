package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.gotmodel.form.DravedorForm;

/**
 * Button定义构造器，供应用或应用插件初始化时向Form注入按钮
 */
public class ButtonDefinitionBuilder extends FormItemDefinitionBuilder<ButtonDefinition, ButtonDefinitionBuilder> {

	public ButtonDefinitionBuilder(Class<? extends DravedorForm> formClass, String buttonName) {
		super(formClass, buttonName);
	}
}
