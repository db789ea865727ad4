package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import dravedor.erp.gotmodel.gotnode.MenuNodeType;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * 动态注入的菜单项定义，属性：Label
 */
public class MenuItemDefinition extends BaseMenuNodeDefinition {

	private final Map<String, GOTProperty> properties = new HashMap<>();

	MenuItemDefinition(String menuId, String menuNodeId, String menuNodeName) {
		super(menuId, menuNodeId, menuNodeName);
		properties.put("Label", new GOTProperty());
	}

	@Override
	public MenuNodeType getMenuNodeType() {
		return MenuNodeType.MenuRefMenuItem;
	}

	@Override
	public GOTProperty getProperty(String name) {
		return properties.get(name);
	}
}
