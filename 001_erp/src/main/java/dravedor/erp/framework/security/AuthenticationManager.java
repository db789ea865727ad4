package dravedor.erp.framework.security;

/**
 * The Authentication Manager Interface
 */
public interface AuthenticationManager {
    /**
     * 登录(Token)
     *
     * @param token 认证Token
     */
    public String loginByToken(String token);

    /**
     * 登录
     *
     * @param userName 登录用户名
     * @param password 登录密码
     */
    public void login(String userName, String password);
}
