package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.framework.vtd.EntityNode;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Class;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Menu;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * GOT模型：各层模型目录model/got/&lt;实体类型文件夹&gt;下的实体（从根层到当前层，上层覆盖下层的同Id实体），
 * 以及各方案的实体（合并插件增量后），按Id及按类型和名称查找
 */
class GOTManagerImpl implements GOTManager, LayeredGOTEntityManager {

	private final Map<String, GOT_Entity> entities = new ConcurrentHashMap<>();

	private final Map<String, EntityType> entityTypes = new ConcurrentHashMap<>();

	private final Map<EntityType, Map<String, GOT_Entity>> entitiesByName = new ConcurrentHashMap<>();

	/**
	 * 加载各层及各方案的实体
	 */
	synchronized void loadModel() {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		for (LayerDefination layer = layerDefinationManager.getRootLayer(); layer != null; layer = layerDefinationManager.getLayer(layer.getUpperLayer())) {
			File modelDir = new File(layer.getLayerDir(), "model/got");
			EntityType.stream().forEach(entityType -> {
				File[] entityFiles = new File(modelDir, GOTDom4jUtils.getEntityTypeRelativePath(entityType)).listFiles((dir, name) -> name.endsWith(".xml"));
				for (File entityFile : entityFiles == null ? new File[0] : entityFiles) {
					addEntity(EntityNode.parse(entityFile).toElement());
				}
			});
		}
		SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		if (solutionDefinitionManager != null) {
			for (SolutionDefinition solution : solutionDefinitionManager.getSolutions()) {
				Map<String, String> entityDocuments = new HashMap<>();
				EntityType.stream().forEach(entityType -> entityDocuments.putAll(solution.getEntityDocumentMap(entityType)));
				for (SolutionPluginDefinition plugin : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solution.getSolutionName())) {
					solution.mergeSolutionPluginIncrement(entityDocuments, plugin);
				}
				entityDocuments.values().forEach(document -> addEntity(FileUtils.parseStringToDocument(document).getRootElement()));
			}
		}
	}

	private void addEntity(Element element) {
		GOT_Entity entity = GOT_Entity.create(element);
		EntityType entityType = EntityType.valueOf(element.getName());
		GOT_Entity replaced = entities.put(entity.getId(), entity);
		entityTypes.put(entity.getId(), entityType);
		Map<String, GOT_Entity> named = entitiesByName.computeIfAbsent(entityType, type -> new ConcurrentHashMap<>());
		// 被替换的下层实体不再能以其名称找到
		if (replaced != null) {
			named.remove(replaced.getName(), replaced);
		}
		named.put(entity.getName(), entity);
	}

	synchronized void clear() {
		entities.clear();
		entityTypes.clear();
		entitiesByName.clear();
	}

	@Override
	public GOT_Entity getEntity(String entityId) {
		return entities.get(entityId);
	}

	@Override
	public <T extends GOT_Entity> T getEntity(Class<T> entityClass, String entityId) {
		GOT_Entity entity = entities.get(entityId);
		return entityClass.isInstance(entity) ? entityClass.cast(entity) : null;
	}

	@Override
	public GOT_Entity getEntityByName(EntityType entityType, String entityName) {
		Map<String, GOT_Entity> named = entitiesByName.get(entityType);
		return named == null ? null : named.get(entityName);
	}

	@Override
	public <T extends GOT_Entity> T getEntityByName(Class<T> entityClass, String entityName) {
		for (Map<String, GOT_Entity> named : entitiesByName.values()) {
			GOT_Entity entity = named.get(entityName);
			if (entityClass.isInstance(entity)) {
				return entityClass.cast(entity);
			}
		}
		return null;
	}

	@Override
	public GOT_Class getClass(String classId) {
		return getEntity(GOT_Class.class, classId);
	}

	@Override
	public GOT_Form getForm(String formId) {
		return getEntity(GOT_Form.class, formId);
	}

	@Override
	public GOT_Menu getMenu(String menuId) {
		return getEntity(GOT_Menu.class, menuId);
	}

	@Override
	public GOT_Table getTable(String tableId) {
		return getEntity(GOT_Table.class, tableId);
	}

	@Override
	public Collection<GOT_Table> getTables() {
		return entities.values().stream().filter(GOT_Table.class::isInstance).map(GOT_Table.class::cast).collect(Collectors.toList());
	}

	@Override
	public EntityType getEntityType(String entityId) {
		return entityTypes.get(entityId);
	}

	@Override
	public String getEntityName(Class<?> entityClass) {
		return GOTHelper.getEntityName(entityClass);
	}

	@Override
	public String getEntitySimpleName(String entityName) {
		return entityName.substring(entityName.lastIndexOf('.') + 1);
	}

	@Override
	public String getEntitySimpleName(EntityType entityType, String entityId) {
		return getEntitySimpleName(getEntity(entityId).getName());
	}

	@Override
	public boolean isSolutionEntityId(String entityId) {
		return GOTDom4jUtils.isNamespaceId(entityId);
	}

	@Override
	public boolean isSolutionEntityName(String entityName) {
		return entityName.indexOf('.') != -1;
	}
}
