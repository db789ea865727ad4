package dravedor.erp.framework.data;

/**
 * 账套的管理状态
 */
public enum DataAreaMgtStatus {
	/** 活动 */
	Active,
	/** 废弃 */
	Disabled
}
