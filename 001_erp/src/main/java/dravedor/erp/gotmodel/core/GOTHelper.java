package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.DravedorRecordEnhancer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

/**
 * GOT实体辅助工具类。层类的类名形如：
 * &lt;命名空间&gt;.layers.&lt;层&gt;.&lt;实体类型文件夹&gt;.&lt;名称&gt;，
 * 如tables.Customer、tables.base.Base_Customer、classes.base.BaseHelper、datatypes.DataType_Amount、forms.Sales.Form_Sales；
 * 命名空间为dravedor.erp时是层实体，否则为方案实体，其实体名称为&lt;命名空间&gt;.&lt;名称&gt;
 */
public final class GOTHelper {

	private static final String LAYERS = ".layers.";

	private GOTHelper() {
	}

	/**
	 * 获取实体类对应的GOT实体Id，实体不存在时返回null
	 */
	public static String getEntityId(Class<?> entityClass) {
		String[] segments = getClassNameSegments(entityClass);
		EntityType entityType = EntityType.stream()
				.filter(type -> GOTDom4jUtils.getEntityTypeRelativePath(type).equals(segments[2]))
				.findFirst().orElse(null);
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, getEntityName(entityClass));
		return entity == null ? null : entity.getId();
	}

	/**
	 * 获取实体类对应的GOT实体名称
	 */
	static String getEntityName(Class<?> entityClass) {
		String[] segments = getClassNameSegments(entityClass);
		String simpleName = "base".equals(segments[3]) ? segments[4].replaceFirst("^Base_?", "") : segments[3].replaceFirst("^DataType_", "");
		return "dravedor.erp".equals(segments[0]) ? simpleName : segments[0] + "." + simpleName;
	}

	/**
	 * 类名分段：命名空间、层、实体类型文件夹及其后各段
	 */
	private static String[] getClassNameSegments(Class<?> entityClass) {
		String className = DravedorRecordEnhancer.getActualClass(entityClass).getName();
		int layersIndex = className.indexOf(LAYERS);
		String[] rest = className.substring(layersIndex + LAYERS.length()).split("\\.");
		String[] segments = new String[rest.length + 1];
		segments[0] = className.substring(0, layersIndex);
		System.arraycopy(rest, 0, segments, 1, rest.length);
		return segments;
	}
}
