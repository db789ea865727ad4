package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.gotmodel.gotnode.FormItemType;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * 动态注入的Button定义，属性：Label
 */
public class ButtonDefinition extends BaseFormItemDefinition {

	private final Map<String, GOTProperty> properties = new HashMap<>();

	ButtonDefinition(String formId, String formItemId, String formItemName) {
		super(formId, formItemId, formItemName);
		properties.put("Label", new GOTProperty());
	}

	@Override
	public FormItemType getFormItemType() {
		return FormItemType.Button;
	}

	@Override
	public GOTProperty getProperty(String name) {
		return properties.get(name);
	}
}
