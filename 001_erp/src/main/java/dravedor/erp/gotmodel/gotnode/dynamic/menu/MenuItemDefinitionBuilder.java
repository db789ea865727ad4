package dravedor.erp.gotmodel.gotnode.dynamic.menu;

/**
 * 菜单项定义构造器，供应用或应用插件初始化时向app层菜单注入菜单项
 */
public class MenuItemDefinitionBuilder extends MenuNodeDefinitionBuilder<MenuItemDefinition, MenuItemDefinitionBuilder> {

	public MenuItemDefinitionBuilder(String menuId, String menuItemName) {
		super(menuId, menuItemName);
	}
}
