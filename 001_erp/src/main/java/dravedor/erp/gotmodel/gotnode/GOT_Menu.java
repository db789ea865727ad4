package dravedor.erp.gotmodel.gotnode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dom4j.Element;

/**
 * GOT Menu实体，其下为嵌套的MenuSub与MenuRefMenuItem节点
 */
public class GOT_Menu extends GOT_Entity {

	/** 所有层级的菜单节点 */
	private final List<MenuNode> menuNodes = new CopyOnWriteArrayList<>();

	GOT_Menu(Element element) {
		super(element);
		for (Object menuNode : element.selectNodes(".//MenuSub | .//MenuRefMenuItem")) {
			menuNodes.add(new MenuNode(((Element) menuNode).attributeValue("id"), ((Element) menuNode).attributeValue("name")));
		}
	}

	/**
	 * 加入动态注入的菜单项
	 */
	void addMenuNode(String menuNodeId, String menuNodeName) {
		menuNodes.add(new MenuNode(menuNodeId, menuNodeName));
	}

	public MenuNode getMenuNode(String menuNodeId) {
		for (MenuNode menuNode : menuNodes) {
			if (menuNode.id.equals(menuNodeId)) {
				return menuNode;
			}
		}
		return null;
	}

	public MenuNode getMenuNodeByName(String menuNodeName) {
		for (MenuNode menuNode : menuNodes) {
			if (menuNode.name.equals(menuNodeName)) {
				return menuNode;
			}
		}
		return null;
	}

	/**
	 * 菜单节点
	 */
	public static class MenuNode {

		private final String id;

		private final String name;

		MenuNode(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}
}
