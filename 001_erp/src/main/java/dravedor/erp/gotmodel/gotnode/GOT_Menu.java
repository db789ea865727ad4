package dravedor.erp.gotmodel.gotnode;

import java.util.ArrayList;
import java.util.List;

/**
 * GOT Menu实体
 */
public class GOT_Menu extends GOT_Entity {

	private final List<MenuNode> menuNodes = new ArrayList<>();

	public MenuNode getMenuNode(String menuNodeId) {
		for (MenuNode menuNode : menuNodes) {
			if (menuNode.id != null && menuNode.id.equals(menuNodeId)) {
				return menuNode;
			}
		}
		return null;
	}

	public MenuNode getMenuNodeByName(String menuNodeName) {
		for (MenuNode menuNode : menuNodes) {
			if (menuNode.name != null && menuNode.name.equals(menuNodeName)) {
				return menuNode;
			}
		}
		return null;
	}

	/**
	 * 菜单节点
	 */
	public static class MenuNode {

		private String id;

		private String name;
	}
}
