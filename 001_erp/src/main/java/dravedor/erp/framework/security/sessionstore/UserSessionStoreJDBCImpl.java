package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.security.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.SerializationUtils;
import org.hibernate.SQLQuery;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.type.StandardBasicTypes;

/**
 * 基于数据库的用户会话存储：会话序列化后保存在当前账套数据库的DravedorUserSession表中，该表在首次使用时创建
 */
public class UserSessionStoreJDBCImpl implements UserSessionStore {

	private volatile boolean tableCreated;

	public UserSessionStoreJDBCImpl() {
	}

	private <T> T execute(Function<StatelessSession, T> work) {
		StatelessSession session = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).openStatelessSession();
		try {
			if (!tableCreated) {
				session.createSQLQuery("create table if not exists DravedorUserSession (UserSessionId varchar(64) not null primary key, UserSession longblob not null)").executeUpdate();
				tableCreated = true;
			}
			Transaction transaction = session.beginTransaction();
			try {
				T result = work.apply(session);
				transaction.commit();
				return result;
			} catch (RuntimeException e) {
				transaction.rollback();
				throw e;
			}
		} finally {
			session.close();
		}
	}

	private static SQLQuery selectSessions(StatelessSession session, String where) {
		return session.createSQLQuery("select UserSession from DravedorUserSession" + where).addScalar("UserSession", StandardBasicTypes.BINARY);
	}

	@Override
	public UserSession getUserSession(String sessionId) {
		byte[] value = execute(session -> (byte[]) selectSessions(session, " where UserSessionId = ?").setString(0, sessionId).uniqueResult());
		return value == null ? null : SerializationUtils.deserialize(value);
	}

	@Override
	public List<UserSession> getUserSessions() {
		List<UserSession> userSessions = new ArrayList<>();
		for (Object value : execute(session -> selectSessions(session, "").list())) {
			userSessions.add(SerializationUtils.deserialize((byte[]) value));
		}
		return userSessions;
	}

	@Override
	public void addUserSession(UserSession session) {
		execute(statelessSession -> statelessSession.createSQLQuery("insert into DravedorUserSession (UserSessionId, UserSession) values (?, ?)")
				.setString(0, session.getUserSessionId()).setBinary(1, SerializationUtils.serialize(session)).executeUpdate());
	}

	@Override
	public void removeUserSession(String sessionId) {
		execute(session -> session.createSQLQuery("delete from DravedorUserSession where UserSessionId = ?").setString(0, sessionId).executeUpdate());
	}
}
