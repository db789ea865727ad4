package dravedor.erp.framework.spring;

/**
 * 鉴权策略
 */
public enum AuthorizePolicy {
	/** 匿名访问 */
	Anonymous,
	/** 要求登录 */
	Authenticated
}
