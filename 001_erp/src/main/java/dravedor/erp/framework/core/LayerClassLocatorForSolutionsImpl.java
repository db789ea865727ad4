/*
 * Resolves the Java class behind a layered ERP entity, given its type and name, its id, or a
 * concrete class name. Each entry point reduces its input to a class-name pattern in which the
 * layer segment after ".layers." is a %s placeholder. tryLoadLayerClass then fills that
 * placeholder with the current layer's name, and on failure with each lower layer's name in turn,
 * until a class loads. Loaded classes are cached by pattern in one map that the synchronized
 * methods share and that resetAll replaces. Entities created in the "plg" layer and modified in
 * "ext" are redirected to their solution's package instead of the plugin's package.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * LayerClassLocator 负责 Layer类的加载：先按当前层查找类，找不到时逐层向下层查找。
 * 
 * Solution下的实体以solution名称作为包前缀，插件实体在存在solution扩展时改用solution的包。
 */
class LayerClassLocatorForSolutionsImpl implements LayerClassLocator {

	/**
	 * 缓存已经被加载的类
	 */
	private Map<String, Class<?>> classMappings = new HashMap<String, Class<?>>();

	public LayerClassLocatorForSolutionsImpl() {
	}

	@Override
	public synchronized Class<?> getLayerClass(LayerClassType classType,
			String entityName) {

		// LayerClassType and EntityType are converted by constant name, so valueOf throws
		// IllegalArgumentException for any constant the two enums do not share.
		EntityType entityType = EntityType.valueOf(classType.toString());

		GOT_Entity entityNode = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(entityType, entityName);

		// The GOT lookup uses the name without its type prefix, e.g. "DataType_Amount" becomes
		// "Amount", while entitySimpleName below is still derived from the original entityName.
		String name = entityName;
		if (entityType == EntityType.DataType
				&& entityName.startsWith("DataType_")) {
			name = entityName.substring("DataType_".length());
		} else if (entityType == EntityType.MenuItem
				&& entityName.startsWith("MenuItem_")) {
			name = entityName.substring("MenuItem_".length());
		}
		entityNode = ObjectContainer.getInstance(GOTManager.class).getEntityByName(
				entityType, name);
		if (entityNode == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format(
					"GOT【%s】实体节点【%s】Class类不存在", entityType, entityName));
		}

		String solutionBasePackage = null;
		String entitySimpleName = ObjectContainer
				.getInstance(LayeredGOTEntityManager.class).getEntitySimpleName(
						entityName);

		boolean isSolutionEntity = ObjectContainer.getInstance(
				LayeredGOTEntityManager.class).isSolutionEntityName(entityName);
		if (isSolutionEntity) {
			// 插件层创建、扩展层修改的实体，使用插件所属solution的包
			if ("plg".equals(entityNode.getCreatedLayer())
					&& "ext".equals(entityNode.getModifiedLayer())) {

				// Takes the id up to its last dot as the plugin name, e.g. "acme.crm.Customer"
				// gives "acme.crm".
				String solutionPluginName = entityNode.getId().substring(0,
						entityNode.getId().lastIndexOf("."));

				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class)
						.getSolutionPlugin(solutionPluginName);

				solutionBasePackage = solutionPluginDefinition
						.getSolutionName();
			} else {
				solutionBasePackage = entityNode.getId().substring(0,
						entityNode.getId().lastIndexOf("."));
			}
		}

		String classFullNamePattern = getLayerClassFullNamePattern(
				LayerClassType.valueOf(entityType.toString()), entitySimpleName,
				isSolutionEntity, solutionBasePackage);

		// tryLoadLayerClass throws before put when nothing loads, so failures are not cached and
		// are retried on the next call.
		if (!classMappings.containsKey(classFullNamePattern)) {
			Class<?> layerClass = tryLoadLayerClass(classFullNamePattern);
			classMappings.put(classFullNamePattern, layerClass);
		}

		return classMappings.get(classFullNamePattern);
	}

	@Override
	public synchronized Class<?> getLayerClass(String classFullName) {

		String classFullNamePattern = getLayerClassFullNamePattern(classFullName);

		if (!classMappings.containsKey(classFullNamePattern)) {
			// 从当前层开始逐层向下查找对应的类
			Class<?> layerClass = tryLoadLayerClass(classFullNamePattern);
			classMappings.put(classFullNamePattern, layerClass);
		}

		return classMappings.get(classFullNamePattern);
	}

	/**
	 * 如果想通过classFullName获取Class，则先要进行一系列的转化
	 * dravedor.erp.layers.xxx.classes.Account经过该方法转换为了dravedor.erp.layers.%s.classes.
	 * Account，然后按层加载
	 */
	private static String getLayerClassFullNamePattern(String classFullName) {

		// Example: in "dravedor.erp.layers.sys.classes.Account", ".layers." is at index 12, so the
		// layer name starts at 20 and ends at 23 ("sys"), prefix is "dravedor.erp" and suffix is
		// "classes.Account". The name must contain ".layers." followed by a segment and a dot, or
		// substring throws.
		int layerNameStartIndex = classFullName.indexOf(".layers.")
				+ ".layers.".length();
		int layerNameEndIndex = layerNameStartIndex
				+ classFullName.substring(layerNameStartIndex).indexOf(".");

		String prefix = classFullName.substring(0,
				classFullName.indexOf(".layers."));
		String layerName = classFullName.substring(layerNameStartIndex,
				layerNameEndIndex);
		String suffix = classFullName.substring(layerNameEndIndex + 1);

		// For the plugin layer, everything before ".layers." is taken as the plugin name.
		if ("plg".equals(layerName)) {

			String pluginName = prefix;

			SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
					.getInstance(SolutionPluginDefinitionManager.class)
					.getSolutionPlugin(pluginName);

			if (solutionPluginDefinition != null) {

				// 还必须存在相应的solution扩展
				if (ObjectContainer
						.getInstance(SolutionExtensionDefinitionManager.class)
						.solutionExtensionExists(
								solutionPluginDefinition.getSolutionName())) {

					// The package segment right after the layer name, e.g. "classes" or "tables";
					// it must itself be followed by a dot.
					String packageType = classFullName.substring(layerNameEndIndex + 1,
							classFullName.indexOf(".", layerNameEndIndex + 1));

					if ("datatypes".equals(packageType)
							|| "tables".equals(packageType)
							|| "forms".equals(packageType)
							|| "classes".equals(packageType)) {

						EntityType entityType = null;
						String entityName = null;
						if ("datatypes".equals(packageType)) {
							entityType = EntityType.DataType;
							// Skips the dot and the 9-character "DataType_" prefix, so
							// "...datatypes.DataType_Amount" gives entity "<plugin>.Amount".
							entityName = pluginName + "."
									+ classFullName.substring(classFullName
											.lastIndexOf(".")
											+ "DataType_".length() + 1);
						} else if ("tables".equals(packageType)) {
							entityType = EntityType.Table;
							if (classFullName.substring(layerNameEndIndex)
									.startsWith(".tables.base.")) {
								// Classes under tables.base carry a "Base_" prefix, which is cut
								// off to get the table entity's name.
								entityName = pluginName
										+ "."
										+ classFullName.substring(classFullName
												.lastIndexOf(".")
												+ "Base_".length() + 1);
							} else {
								entityName = pluginName
										+ "."
										+ classFullName.substring(classFullName
												.lastIndexOf(".") + 1);
							}
						} else if ("forms".equals(packageType)) {
							entityType = EntityType.Form;

							// suffix 形如 forms.<表单名>.Form_<表单名>，取 "forms." 之后的表单名
							entityName = pluginName
									+ "."
									+ suffix.substring(6,
											suffix.indexOf(".", 6));
						} else if ("classes".equals(packageType)) {
							entityType = EntityType.Class;
							if (classFullName.substring(layerNameEndIndex)
									.startsWith(".classes.base.")) {
								// Cuts the 4-character "Base" prefix, e.g. "BaseAccount" gives
								// "Account".
								entityName = pluginName
										+ "."
										+ classFullName.substring(classFullName
												.lastIndexOf(".")
												+ "Base".length() + 1);
							} else {
								entityName = pluginName
										+ "."
										+ classFullName.substring(classFullName
												.lastIndexOf(".") + 1);
							}
						}

						if (entityType != null && StringUtils.isNotBlank(entityName)) {

							GOT_Entity entity = ObjectContainer
									.getInstance(GOTManager.class)
									.getEntityByName(entityType, entityName);
							// Only a plugin entity extended in "ext" is redirected; otherwise the
							// plain placeholder pattern below is used.
							if (entity != null
									&& "plg".equals(entity.getCreatedLayer())
									&& "ext".equals(entity.getModifiedLayer())) {
								// solutionPluginDefinition.getSolutionName()是solution的名称
								String classFullNamePattern = solutionPluginDefinition
										.getSolutionName()
										+ ".layers.%s"
										+ classFullName
												.substring(layerNameEndIndex);
								// classFullName.substring(layerNameEndIndex)为
								// .classes.XXXXXX 这样的形式

								// classFullNamePattern中的包是solution的包，而不是插件的包
								return classFullNamePattern;
							}
						}
					}
				}
			}
		}

		// Replaces only the layer segment, e.g. "dravedor.erp.layers.%s.classes.Account".
		String classFullNamePattern = classFullName.substring(0,
				layerNameStartIndex)
				+ "%s"
				+ classFullName.substring(layerNameEndIndex);

		return classFullNamePattern;
	}

	/**
	 * 将ClassFullNamePattern依次按当前层及其下层的name转换为正常的className并加载
	 */
	private static Class<?> tryLoadLayerClass(String classFullNamePattern) {

		// The search always starts from the current layer, so a class defined in a higher layer
		// takes precedence over the same class in a lower one.
		LayerDefination currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer();
		while (currentLayer != null) {
			// The layer name is lowercased to match package names.
			String classFullName = String.format(classFullNamePattern,
					currentLayer.getLayerName().toLowerCase());
			try {

				Class<?> c = ClassUtils.loadClass(classFullName);

				// DravedorRecord subclasses are replaced by their enhanced class, and the
				// isEnhanced check keeps a class from being enhanced twice.
				if (DravedorRecord.class.isAssignableFrom(c) && ! DravedorRecordEnhancer.isEnhanced(c)){
					// 只有当类继承了DravedorRecord，同时还没有执行过enhance，才需要执行 enhance 方法
					c = DravedorRecordEnhancer.loadEnhanceClass((Class<? extends DravedorRecord>)c);
				}
				return c;

			} catch (ClassNotFoundException ex) {

				// 如果是「Dravedor_ERP_No_More_Layer」就结束
				if (currentLayer.getLowerLayer().equals(
						"Dravedor_ERP_No_More_Layer")) {
					break;
				}

				// 否则就到下一层寻找
				currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(
						currentLayer.getLowerLayer());
			}
		}

		// The message and the wrapped ClassNotFoundException carry the pattern, not any single
		// concrete name that was tried.
		throw new ERPException(ERPExceptionType.WARN, String.format(
				"在所有层中均未加载到指定的类：%s", classFullNamePattern),
				new ClassNotFoundException(classFullNamePattern));
	}

	@Override
	public synchronized void resetAll() {
		// Swaps in a fresh map, so every later lookup reloads through tryLoadLayerClass.
		classMappings = new HashMap<String, Class<?>>();
	}

	@Override
	public synchronized Class<?> getLayerClassById(String entityId) {
		EntityType entityType = ObjectContainer
				.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
		
		GOT_Entity entityNode = ObjectContainer.getInstance(GOTManager.class)
				.getEntity(entityId);
		
		// For solution entities this node name is replaced below by the manager's simple name for
		// the type and id.
		String entitySimpleName = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId).getName();

		boolean isSolutionEntity = ObjectContainer.getInstance(
				LayeredGOTEntityManager.class).isSolutionEntityId(entityId);

		String solutionBasePackage = null;
		
		if(isSolutionEntity){

			if ("plg".equals(entityNode.getCreatedLayer())
					&& "ext".equals(entityNode.getModifiedLayer())) {
	
				// Plugin name is the id up to its last dot, as in the name-based overload.
				String solutionPluginName = entityId.substring(0,
						entityId.lastIndexOf("."));
	
				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class)
						.getSolutionPlugin(solutionPluginName);
	
				solutionBasePackage = solutionPluginDefinition
						.getSolutionName();
			} else {
				solutionBasePackage = entityId.substring(0,
						entityId.lastIndexOf("."));
			}
			entitySimpleName = ObjectContainer
					.getInstance(LayeredGOTEntityManager.class).getEntitySimpleName(
							entityType, entityId);
		}

		String classFullNamePattern = getLayerClassFullNamePattern(
				LayerClassType.valueOf(entityType.toString()), entitySimpleName,
				isSolutionEntity, solutionBasePackage);

		if (!classMappings.containsKey(classFullNamePattern)) {
			Class<?> layerClass = tryLoadLayerClass(classFullNamePattern);
			classMappings.put(classFullNamePattern, layerClass);
		}

		return classMappings.get(classFullNamePattern);
	}

	/**
	 * Builds a concrete class name for the current layer, then reduces it to a pattern via the
	 * string overload. The plugin-to-solution rewrite there therefore runs only when the current
	 * layer's name is exactly "plg", since that check compares the layer segment case-sensitively.
	 */
	private static String getLayerClassFullNamePattern(LayerClassType classType, String entitySimpleName, boolean isSolutionEntity, String solution){
		String classFullName = null;

		String currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();

		// 先按当前层拼出类的全名，再转换为带层占位符的pattern
		if (isSolutionEntity) {
			switch (classType) {
			case Class:
				// Solution entities use the solution package as prefix, e.g.
				// "acme.sol.layers.<layer>.classes.Account".
				classFullName = String.format("%s.layers.%s.classes.%s", solution,
						currentLayer, entitySimpleName);
				break;
			case DataType:
				classFullName = String.format("%s.layers.%s.datatypes.DataType_%s",
						solution, currentLayer, entitySimpleName);
				break;
			case Table:
				classFullName = String.format("%s.layers.%s.tables.%s", solution,
						currentLayer, entitySimpleName);
				break;
			case Form:
				// Forms and reports live in a sub-package named after the entity, e.g.
				// "forms.Sales.Form_Sales".
				classFullName = String.format("%s.layers.%s.forms.%s.Form_%s",
						solution, currentLayer, entitySimpleName, entitySimpleName);
				break;
			case Report:
				classFullName = String.format("%s.layers.%s.reports.%s.Report_%s",
						solution, currentLayer, entitySimpleName, entitySimpleName);
				break;
			// Any type other than Class, DataType, Table, Form or Report is rejected with a WARN
			// ERPException, including a null solution package case being formatted as "null" for
			// supported types.
			default:
				throw new ERPException(ERPExceptionType.WARN, String.format(
						"目前暂不支持%s类型的层类调用！", classType));
			}
		} else {
			switch (classType) {
			case Class:
				classFullName = String.format("dravedor.erp.layers.%s.classes.%s",
						currentLayer, entitySimpleName);
				break;
			case DataType:
				classFullName = String.format(
						"dravedor.erp.layers.%s.datatypes.DataType_%s", currentLayer,
						entitySimpleName);
				break;
			case Table:
				classFullName = String.format("dravedor.erp.layers.%s.tables.%s",
						currentLayer, entitySimpleName);
				break;
			case Form:
				classFullName = String.format("dravedor.erp.layers.%s.forms.%s.Form_%s",
						currentLayer, entitySimpleName, entitySimpleName);
				break;
			case Report:
				classFullName = String.format("dravedor.erp.layers.%s.reports.%s.Report_%s",
						currentLayer, entitySimpleName, entitySimpleName);
				break;
			default:
				throw new ERPException(ERPExceptionType.WARN, String.format(
						"目前暂不支持%s类型的层类调用！", classType));
			}
		}

		// The resulting pattern keys both the cache and the layer-by-layer load.
		return getLayerClassFullNamePattern(classFullName);
	}
}
