package dravedor.erp.gotmodel.gotnode.dynamic;

import dravedor.erp.gotmodel.gotnode.dynamic.form.BaseFormItemDefinition;

/**
 * 动态注入FormItem的注册表
 */
public interface FormItemRegistry {

	void registerFormItem(BaseFormItemDefinition formItemDefinition);
}
