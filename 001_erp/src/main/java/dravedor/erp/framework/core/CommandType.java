package dravedor.erp.framework.core;

/**
 * 客户端命令类型
 */
public enum CommandType {
	Login,
	Logout,
	GetDataAreas,
	ClientLogging,
	BizCall
}
