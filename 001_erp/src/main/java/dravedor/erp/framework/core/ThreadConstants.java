package dravedor.erp.framework.core;

/**
 * 线程变量及会话属性的键名
 */
public final class ThreadConstants {

	/** 当前线程的数据库会话标识 */
	public static final String DRAVEDOR_SESSION_ID = "Dravedor_ERP_Session_Id";

	/** HttpSession中保存的用户会话 */
	public static final String USER_SESSION = "Dravedor_ERP_User_Session";

	/** 当前线程的用户会话标识 */
	public static final String USER_SESSION_ID = "Dravedor_ERP_User_Session_Id";

	private ThreadConstants() {
	}
}
