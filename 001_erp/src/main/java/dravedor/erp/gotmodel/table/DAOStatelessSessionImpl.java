package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.TransactionRollbackNotifyException;
import dravedor.erp.framework.util.ReflectUtils;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.hibernate.StatelessSession;

/**
 * 基于当前DravedorSession的无状态会话的数据访问对象：记录以dynamic-map方式存取，
 * 在已开启的事务中执行，没有事务时在自己的事务中执行
 */
public class DAOStatelessSessionImpl implements DAO {

	private static final String HIBERNATE_SESSION_KEY = "6F9619FF-8B86-D011-B42D-00C04FC964FF";

	private final String dataArea;

	public DAOStatelessSessionImpl(String dataArea) {
		this.dataArea = dataArea;
	}

	@Override
	public void insert(DravedorRecord record) {
		Map<String, Object> state = toState(record);
		execute(session -> record.setRecId((Long) session.insert(entityName(record.getClass()), state)));
		record.setRecVersion((Integer) state.get("RecVersion"));
	}

	@Override
	public void update(DravedorRecord record) {
		Map<String, Object> state = toState(record);
		execute(session -> session.update(entityName(record.getClass()), state));
		record.setRecVersion((Integer) state.get("RecVersion"));
	}

	@Override
	public void delete(DravedorRecord record) {
		execute(session -> session.delete(entityName(record.getClass()), toState(record)));
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends DravedorRecord> T load(Class<T> recordClass, long recId) {
		Map<String, Object> state = (Map<String, Object>) currentSession().getStatelessSession(HIBERNATE_SESSION_KEY).get(entityName(recordClass), recId);
		if (state == null) {
			return null;
		}
		try {
			T record = recordClass.getDeclaredConstructor().newInstance();
			// 映射名即记录的java字段名
			state.forEach((mappingFieldName, value) -> {
				Method setter = ReflectUtils.getRecordSetterMethod(record, mappingFieldName);
				if (setter != null) {
					ReflectUtils.invokeMethod(setter, record, value);
				}
			});
			return record;
		} catch (ReflectiveOperationException e) {
			throw new ERPException(String.format("创建记录%s失败", recordClass.getName()), e);
		}
	}

	private static String entityName(Class<?> recordClass) {
		return ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(recordClass);
	}

	private static Map<String, Object> toState(DravedorRecord record) {
		Map<String, Object> state = new HashMap<>();
		// 系统字段映射于每个表，无论表是否声明
		state.put("RecId", record.getRecId());
		state.put("RecVersion", record.getRecVersion());
		record.castToMap().forEach((fieldName, value) -> state.put(DravedorRecord.getMappingFieldName(fieldName), value));
		return state;
	}

	private DravedorSession currentSession() {
		DravedorSession session = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (session == null) {
			throw new ERPException(String.format("账套%s的数据访问缺少当前DravedorSession", dataArea));
		}
		return session;
	}

	private void execute(Consumer<StatelessSession> operation) {
		DravedorSession session = currentSession();
		boolean ownTransaction = !session.existsTransaction();
		if (ownTransaction) {
			DravedorSession.ttsbegin();
		}
		try {
			operation.accept(session.getStatelessSession(HIBERNATE_SESSION_KEY));
		} catch (RuntimeException e) {
			if (ownTransaction) {
				try {
					DravedorSession.ttsrollback();
				} catch (TransactionRollbackNotifyException rolledBack) {
					// 本DAO开启的事务已回滚，抛出原异常
				}
			}
			throw e;
		}
		if (ownTransaction) {
			DravedorSession.ttscommit();
		}
	}
}
