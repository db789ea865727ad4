package dravedor.erp.framework.data;

import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;

/**
 * 账套的Hibernate会话工厂实现类
 */
public class DravedorHibernateSessionFactoryImpl implements DravedorHibernateSessionFactory {

	/** 账套名称 */
	private final String dataArea;

	public DravedorHibernateSessionFactoryImpl(String dataArea) {
		this.dataArea = dataArea;
	}

	@Override
	public SessionFactory getSessionFactory() {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public Session openSession() {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public StatelessSession openStatelessSession() {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public void resetSessionFactory() {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public void addTableMapping(Collection<GOT_Table> allTables) {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public void removeTableMapping(List<String> allDynamicTableNames) {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public void close() {
		throw new UnsupportedOperationException("尚未实现");
	}
}
