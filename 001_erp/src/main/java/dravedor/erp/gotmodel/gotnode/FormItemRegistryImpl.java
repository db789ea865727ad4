package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.gotnode.dynamic.FormItemRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.form.BaseFormItemDefinition;

/**
 * 动态FormItem注册表：注册的FormItem加入所属Form的设计
 */
public class FormItemRegistryImpl implements FormItemRegistry {

	private static Logger log = Logger.getLogger(FormItemRegistryImpl.class);

	@Override
	public void registerFormItem(BaseFormItemDefinition formItemDefinition) {
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formItemDefinition.getFormId());
		form.getFormDesign().addFormItem(formItemDefinition.getName());
		log.info(String.format("Form【%s】注入%s【%s】", form.getId(), formItemDefinition.getFormItemType(), formItemDefinition.getName()));
	}
}
