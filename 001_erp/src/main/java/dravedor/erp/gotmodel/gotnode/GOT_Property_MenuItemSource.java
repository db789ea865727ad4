package dravedor.erp.gotmodel.gotnode;

/**
 * 菜单项的来源类型
 */
public enum GOT_Property_MenuItemSource {
	Form
}
