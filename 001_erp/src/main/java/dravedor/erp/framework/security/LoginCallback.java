package dravedor.erp.framework.security;

/**
 * 登录回调
 */
public interface LoginCallback<T> {
}
