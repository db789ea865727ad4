package dravedor.erp.framework.security;

import java.util.Collection;

/**
 * 用户详细信息对象
 */
public interface UserDetail {
    /**
     * 获取用户Id
     *
     * @return 返回用户Id
     */
    String getUserId();

    /**
     * 获取用户名称
     *
     * @return 返回用户名称
     */
    String getUserName();

    /**
     * 获取无操作超时自动注销时间
     *
     * @return 返回无操作超时自动注销时间
     */
    long getAutoLogout();

    /**
     * 判断用户是否被锁定
     *
     * @return 判断用户是否被锁定
     */
    boolean isAccountLocked();

    /**
     * 判断用户是否有效
     *
     * @return 判断用户是否有效
     */
    boolean isEnabled();

    /**
     * 获取用户组集合
     *
     * @return 获取用户组集合
     */
    Collection<String> getUserGroups();
}
