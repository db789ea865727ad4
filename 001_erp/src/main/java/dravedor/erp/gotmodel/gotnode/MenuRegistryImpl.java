package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.gotnode.dynamic.MenuRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.menu.BaseMenuNodeDefinition;

/**
 * 动态菜单项注册表：注册的菜单项加入所属菜单
 */
public class MenuRegistryImpl implements MenuRegistry {

	private static Logger log = Logger.getLogger(MenuRegistryImpl.class);

	@Override
	public void register(BaseMenuNodeDefinition menuNodeDefinition) {
		GOT_Menu menu = ObjectContainer.getInstance(GOTManager.class).getMenu(menuNodeDefinition.getMenuId());
		menu.addMenuNode(menuNodeDefinition.getId(), menuNodeDefinition.getName());
		log.info(String.format("Menu【%s】注入菜单项【%s %s】", menu.getId(), menuNodeDefinition.getId(), menuNodeDefinition.getName()));
	}
}
