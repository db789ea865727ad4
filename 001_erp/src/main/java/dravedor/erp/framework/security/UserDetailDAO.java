package dravedor.erp.framework.security;

/**
 * The User Detail DAO Interface
 */
public interface UserDetailDAO {
    /**
     * 根据用户Id获取用户详细信息
     *
     * @param userId 用户Id
     * @return 返回用户详细信息
     */
    UserDetail loadUserById(String userId);
}
