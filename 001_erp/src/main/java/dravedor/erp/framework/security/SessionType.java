package dravedor.erp.framework.security;

/**
 * 会话类型
 */
public enum SessionType {
	/** 用户会话 */
	User,
	/** 后台服务会话 */
	Service
}
