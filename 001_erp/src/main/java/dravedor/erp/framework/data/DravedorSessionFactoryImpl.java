package dravedor.erp.framework.data;

import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.util.ReflectUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.StatelessSession;

/**
 * DravedorSession工厂：每个线程的DravedorSession按创建顺序嵌套，最近创建且未关闭的为当前会话；
 * 新会话绑定当前的用户会话
 */
public class DravedorSessionFactoryImpl implements DravedorSessionFactory {

	private final ThreadLocal<Deque<DravedorSession>> sessions = ThreadLocal.withInitial(ArrayDeque::new);

	@Override
	public DravedorSession getCurrentDravedorSession() {
		return sessions.get().peek();
	}

	@Override
	public DravedorSession newDravedorSession() {
		DravedorSession dravedorSession = new DravedorSession() {
		};
		dravedorSession.setId(UUID.randomUUID().toString());
		UserSession userSession = UserSession.current();
		if (userSession != null) {
			dravedorSession.setUserSessionId(userSession.getUserSessionId());
		}
		sessions.get().push(dravedorSession);
		return dravedorSession;
	}

	/**
	 * 关闭会话打开的Hibernate会话并解除与线程的绑定
	 */
	@Override
	public void closeDravedorSession(DravedorSession dravedorSession) {
		if (!sessions.get().remove(dravedorSession)) {
			return;
		}
		Session session = (Session) ReflectUtils.getFieldValue(DravedorSession.class, "hibernateSession", dravedorSession);
		if (session != null) {
			session.close();
		}
		StatelessSession statelessSession = (StatelessSession) ReflectUtils.getFieldValue(DravedorSession.class, "hibernateStatelessSession", dravedorSession);
		if (statelessSession != null) {
			statelessSession.close();
		}
	}
}
