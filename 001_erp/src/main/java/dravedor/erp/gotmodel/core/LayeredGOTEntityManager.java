package dravedor.erp.gotmodel.core;

/**
 * 分层GOT实体管理：实体Id、名称与类型的解析
 */
public interface LayeredGOTEntityManager {

	EntityType getEntityType(String entityId);

	String getEntityName(Class<?> entityClass);

	String getEntitySimpleName(String entityName);

	String getEntitySimpleName(EntityType entityType, String entityId);

	boolean isSolutionEntityId(String entityId);

	boolean isSolutionEntityName(String entityName);
}
