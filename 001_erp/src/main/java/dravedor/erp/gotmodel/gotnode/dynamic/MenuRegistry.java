package dravedor.erp.gotmodel.gotnode.dynamic;

import dravedor.erp.gotmodel.gotnode.dynamic.menu.BaseMenuNodeDefinition;

/**
 * 动态注入菜单项的注册表
 */
public interface MenuRegistry {

	void register(BaseMenuNodeDefinition menuNodeDefinition);
}
