package dravedor.erp.framework.data;

/**
 * 账套的运行状态
 */
public enum DataAreaRunningStatus {
	/** 未初始化 */
	Uninitialized,
	/** 已初始化 */
	Initialized
}
