package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import dravedor.erp.gotmodel.gotnode.MenuNodeType;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;

/**
 * 动态菜单项定义的基类，子类声明构造函数(String menuId, String menuNodeId, String menuNodeName)
 */
public abstract class BaseMenuNodeDefinition {

	private final String menuId;

	private final String id;

	private final String name;

	private String solutionName;

	private String parentMenuNodeId;

	private String prevSiblingMenuNodeId;

	/** 替换的菜单项Id */
	private String replaceTo;

	protected BaseMenuNodeDefinition(String menuId, String menuNodeId, String menuNodeName) {
		this.menuId = menuId;
		this.id = menuNodeId;
		this.name = menuNodeName;
	}

	public abstract MenuNodeType getMenuNodeType();

	/**
	 * 取菜单项已定义的属性，不存在时返回null
	 */
	public abstract GOTProperty getProperty(String name);

	public String getMenuId() {
		return menuId;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	public void setParentMenuNodeId(String parentMenuNodeId) {
		this.parentMenuNodeId = parentMenuNodeId;
	}

	public void setPrevSiblingMenuNodeId(String prevSiblingMenuNodeId) {
		this.prevSiblingMenuNodeId = prevSiblingMenuNodeId;
	}

	public void setReplaceTo(String replaceTo) {
		this.replaceTo = replaceTo;
	}
}
