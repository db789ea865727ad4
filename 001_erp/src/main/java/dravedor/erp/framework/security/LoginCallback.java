package dravedor.erp.framework.security;

/**
 * 登录回调，登录成功后由用户会话得出返回给调用者的对象
 */
public interface LoginCallback<T> {

	T callback(UserSession userSession);
}
