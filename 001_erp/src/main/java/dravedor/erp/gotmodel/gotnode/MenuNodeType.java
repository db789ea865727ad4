package dravedor.erp.gotmodel.gotnode;

/**
 * 菜单节点类型
 */
public enum MenuNodeType {
	MenuFolder, MenuRefMenuItem
}
