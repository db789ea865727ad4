package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.Collection;

/**
 * GOT实体查找，找不到时返回null
 */
public interface GOTManager {

	GOT_Entity getEntity(String entityId);

	<T extends GOT_Entity> T getEntity(Class<T> entityClass, String entityId);

	GOT_Entity getEntityByName(EntityType entityType, String entityName);

	<T extends GOT_Entity> T getEntityByName(Class<T> entityClass, String entityName);

	GOT_Class getClass(String classId);

	GOT_Form getForm(String formId);

	GOT_Menu getMenu(String menuId);

	GOT_Table getTable(String tableId);

	/**
	 * 模型中的所有表
	 */
	Collection<GOT_Table> getTables();
}
