/*
 * Holds one caller's Hibernate Session and StatelessSession, each opened lazily, plus a nested
 * transaction counter on the stateless session. Nested begin calls only raise the level, and only
 * the commit that takes the level from one to zero really commits. A rollback at any depth rolls
 * back and resets the level to zero. The static ttsbegin, ttscommit and ttsrollback find the
 * current session through DravedorSessionFactory and forward to the instance methods. Raw
 * Hibernate access is gated by comparing a key argument with the package-level constant.
 */
package dravedor.erp.framework.data;

import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.druid.proxy.jdbc.ConnectionProxyImpl;
import com.mchange.v2.c3p0.impl.NewProxyConnection;
import com.mysql.cj.jdbc.ConnectionImpl;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.TransactionRollbackNotifyException;
import dravedor.erp.framework.util.ReflectUtils;

import java.sql.Connection;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.engine.SessionImplementor;

/**
 * Session，ERP内部的数据访问入口，包括获取Hibernate的Session，并管理事务控制方法。
 * DravedorSession对象与UserSession对象相绑定，在UserSession销毁的时候，DravedorSession也必须同时销毁。
 */
public abstract class DravedorSession {
	
	private String id;
	private String userSessionId;
	
	public String getUserSessionId() {
		return userSessionId;
	}
	void setUserSessionId(String userSessionId) {
		this.userSessionId = userSessionId;
	}
	
	/** 公启内部记录是否处于事务中,自增长，自减长 */
	private Transaction tts=null;
	/**
	 * Kept in step with tts: zero while tts is null and positive while it is set. The begin,
	 * commit and rollback methods throw when they find the pair out of step.
	 */
	private int ttsLevel=0;
	
	protected DravedorSession(){
	}
	
	String getId() {
		return id;
	}
	void setId(String ssId) {
		this.id = ssId;
	}
	
	//---Hibernate 访问 ---
	/** Hibernate key */
	static final String hibernateSessionKey ="6F9619FF-8B86-D011-B42D-00C04FC964FF";
	/** 公启内部记录,Hibernate Session */
	private Session hibernateSession;
	/** 公启内部记录,Hibernate Stateless Session */
	private StatelessSession hibernateStatelessSession;
	/** 通过Hibernate API进行查询 */
	public Query getQuery(String hql){
		// Queries run on the stateless session, which is the session the transaction is begun on,
		// so they take part in any open transaction.
		return getStatelessSession(hibernateSessionKey).createQuery(hql);
	}
	public SQLQuery getSQLQuery(String sql){
		return getStatelessSession(hibernateSessionKey).createSQLQuery(sql);
	}
	
	/** 内部调用,增加验证 */
	protected Session getSession(String key){
		// Any key other than the constant throws a WARN ERPException, so only callers holding the
		// key get the stateful session.
		if(hibernateSessionKey.equals(key))
			return getHibernateSession();
		else
			throw new ERPException(ERPExceptionType.WARN,"二次开发代码中不允许直接访问Hibernate的Session！");
	}
	/** 内部调用,增加验证 */
	public StatelessSession getStatelessSession(String key){
		if(hibernateSessionKey.equals(key))
			return getHibernateStatelessSession();
		else
			throw new ERPException(ERPExceptionType.WARN,"二次开发代码中不允许直接访问Hibernate的StatelessSession！");
	}
	
	/**
	 * Opens the session on first use, from the factory registered for the current data area, and
	 * reuses it afterwards. The method is synchronized so concurrent first calls do not open two
	 * sessions.
	 */
	protected synchronized Session getHibernateSession(){
		if(hibernateSession==null)
			hibernateSession= DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).openSession();
		return hibernateSession;
	}

	protected synchronized StatelessSession getHibernateStatelessSession(){
		if(hibernateStatelessSession==null)
			hibernateStatelessSession= DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).openStatelessSession();
		return hibernateStatelessSession;
	}
	
	// --- 事务控制相关 ---
	/** 必须通过TTSBegin()方法获取事事务后，才能得到Hibernate的事务实例 */
	protected synchronized int getTTSLevel(){
		return this.ttsLevel;
	}
	protected Transaction getTransaction(){
		return this.tts;
	}
	/**
	 * With level 0 and no transaction, this begins one on the stateless session and sets the level
	 * to 1. Called again while the level is 2, it raises the level to 3 and returns the same
	 * Transaction. A mismatched pair, such as level 0 with tts still set, throws.
	 */
	protected synchronized Transaction beginTransaction(){
		if((this.ttsLevel==0)&&(this.tts==null))
		{
			try
			{
				// The level is raised only after beginTransaction returns, so a failure leaves
				// level 0 and tts null, and a retry can start fresh.
				tts=getHibernateStatelessSession().beginTransaction();
				this.ttsLevel++;
			}catch(Exception e){
				throw new ERPException("开启事务失败",e);
			}
		}
		//加入已有事务
		else if((this.ttsLevel>0)&&(this.tts!=null)){
			ttsLevel++;
		}else
		{
			throw new ERPException(ERPExceptionType.ERROR, String.format("开启新事务或加入已有事务的调用(ttsbegin)违反设计规范：ttsLevel=%s, %s", ttsLevel,this.tts==null?"tts=null":"tts!=null"));
		}
		return tts;
	}
	/** 尝试获取当前事务所用数据库连接的ID */
	public synchronized String acquireConnectionId() {
		// Returns null unless a transaction is open and the stateless session is a
		// SessionImplementor. The JDBC connection is unwrapped from a c3p0 or Druid pool wrapper
		// to reach the MySQL ConnectionImpl.
		if(existsTransaction() && (hibernateStatelessSession instanceof SessionImplementor)) {
			SessionImplementor sessionImplementor = (SessionImplementor)hibernateStatelessSession;
			Connection connection = sessionImplementor.getJDBCContext().connection();			
			if(connection instanceof NewProxyConnection) {
				// c3p0's proxy keeps the underlying connection in a field named inner, which is
				// read here by reflection.
				connection = (Connection)ReflectUtils.getFieldValue(NewProxyConnection.class, "inner", connection);
			}else if(connection instanceof DruidPooledConnection) {
				connection = ((DruidPooledConnection)connection).getConnection();
				// ConnectionProxyImpl包装ConnectionImpl，取出原始连接
				if(connection instanceof ConnectionProxyImpl) {
					connection = ((ConnectionProxyImpl)connection).getConnectionRaw();
				}
			}
			// Any other connection type, or a wrapper that does not unwrap to a MySQL
			// ConnectionImpl, yields null.
			if(connection instanceof ConnectionImpl) {
				ConnectionImpl connectionImpl = (ConnectionImpl)connection;
				return Long.toString(connectionImpl.getId());
			}
		}
		return null;
	}
	/**
	 * With level 2, commit only lowers the level to 1 and returns null. With level 1, the level
	 * drops to 0, tts is cleared before committing, and the committed Transaction is returned.
	 * Because tts is cleared first, a failed commit is rolled back and still leaves the session
	 * free for a new begin.
	 */
	protected synchronized Transaction commitTransaction(){
		Transaction t = null;
		if(this.ttsLevel==1 && tts!=null){
			this.ttsLevel--;
			t = tts;
			tts = null;
			try {
				t.commit();
			} catch (RuntimeException e) {
				// 提交失败时回滚，之后可以再开启新事务
				t.rollback();
				throw e;
			}
		}else if(this.ttsLevel>1 && tts!=null){
			this.ttsLevel--;
		}else
		{
			throw new ERPException(ERPExceptionType.WARN, String.format("提交事务的调用(ttscommit)违反设计规范：ttsLevel=%s, %s", ttsLevel,this.tts==null?"tts=null":"tts!=null"));
		}
		return t;
	}	
	/** 手工关闭DravedorSession（不应该被二开代码调用） */
	synchronized void close(){
		// Hands this instance to the factory's closeDravedorSession. The method is
		// package-private, so only code in this package can call it.
		ObjectContainer.getInstance(DravedorSessionFactory.class).closeDravedorSession(this);		
	}
	/**
	 * Discards every nesting level at once. An outer caller's later ttscommit then finds no
	 * transaction and throws.
	 */
	protected synchronized void rollbackTransaction(){
		if(existsTransaction()){
			tts.rollback();
			this.ttsLevel=0;
			tts = null;
		}else
		{
			throw new ERPException(ERPExceptionType.WARN, String.format("回滚事务的调用(ttsRollback)违反设计规范：ttsLevel=%s, %s", ttsLevel,this.tts==null?"tts=null":"tts!=null"));
		}
	}
	/** 当前是否存在事务*/
	public synchronized boolean existsTransaction(){
		if(this.ttsLevel>0 && tts!=null)
			return true;
		else
			return false;
	}
	
	// --- 以下为内部类API ---
	public static void ttsbegin(){
		// Works on the session the factory reports as current. A null session throws instead of
		// starting a transaction.
		DravedorSession dravedorSession=ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (dravedorSession == null) {
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
		}
		else {
			dravedorSession.beginTransaction();
		}		
	}
	public static void ttscommit(){
		DravedorSession dravedorSession=ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (dravedorSession == null) {
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
		}
		else{
			dravedorSession.commitTransaction();
		}		
	}
	public static void ttsrollback() throws TransactionRollbackNotifyException{
		DravedorSession dravedorSession=ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (dravedorSession == null) {
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
		}
		else{
			dravedorSession.rollbackTransaction();
			// Always thrown after a successful rollback, so no code after ttsrollback runs and the
			// caller's stack unwinds.
			throw new TransactionRollbackNotifyException();
		}		
	}
}
