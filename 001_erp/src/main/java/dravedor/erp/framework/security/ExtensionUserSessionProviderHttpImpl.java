/*
 * Base for providers that turn a request token into a UserSession. getCurrentUserSession reads the
 * token from the configured header, and also from the request parameter when allowed, then reuses
 * a per-thread cached session whose id matches. Otherwise getUserSession asks the subclass's
 * validateToken for a user id and builds the session from the UserDetailDAO record, loaded through
 * an "admin" service dispatch. A static thread-local flag makes nested current-session calls on
 * the same thread return null while a lookup runs. Nothing is stored, so getUserSessions is always
 * empty.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.logging.Logger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 外部帐号体系UserSessionProvider实现(Token模式)<br>
 * <p>
 * 适用于以Token令牌的方式提交验证的调用。
 */
public abstract class ExtensionUserSessionProviderHttpImpl implements ExtensionUserSessionProvider {
    protected final Logger log = Logger.getLogger(this.getClass());
    /**
     * Static, so one flag per thread is shared by every subclass: while any provider is resolving
     * on a thread, a nested getCurrentUserSession on that thread returns null.
     */
    private static ThreadLocal<Boolean> concurrentAccess = new ThreadLocal<>();    //防止重复访问标志

    private String headerName = "";
    private boolean requestParameter = false;

    /**
     * 创建ExtensionUserSessionProviderHttpImpl实例
     *
     * @param headerName       Token令牌名称
     * @param requestParameter 是否允许通过Request参数传递令牌
     */
    public ExtensionUserSessionProviderHttpImpl(String headerName, boolean requestParameter) {
        // The name is used both as the header name and as the parameter name, so a blank name is
        // rejected.
        if (StringUtils.isBlank(headerName)) {
            throw new IllegalArgumentException("token header参数名不允许为空");
        }
        this.headerName = headerName;
        this.requestParameter = requestParameter;
    }

    /**
     * 验证Token
     *
     * @param token 令牌
     * @return 返回Token对应的UserId，验证失败返回null
     */
    protected abstract String validateToken(String token);

    @Override
    public final UserSession getCurrentUserSession() {
        String sessionId = null;
        HttpServletRequest request = HttpContext.current().getRequest();
        if (request != null) {
            // The header takes priority; the parameter is read only when requestParameter is true
            // and no header was found.
            if (sessionId == null && request.getHeader(headerName) != null) {
                sessionId = request.getHeader(headerName);
            }

            if (requestParameter && sessionId == null && request.getParameter(headerName) != null) {
                sessionId = request.getParameter(headerName);
            }
        }

        // The key includes the concrete subclass name, so two providers keep separate cache
        // entries.
        String cacheKey = this.getClass().getName() + "#CurrentUserSession";
        UserSession userSession = (UserSession) ThreadLocalManager.getProperty(cacheKey);
        // The cached session is reused only when its id equals the current token; a null token
        // never matches, so it falls through to the lookup.
        if (userSession != null && userSession.getUserSessionId().equals(sessionId)) {
            return userSession;
        }

        if (concurrentAccess.get() != null && concurrentAccess.get() == true) {
            return null;
        } else {
            try {
                concurrentAccess.set(true);
                userSession = getUserSession(sessionId);
                if (userSession != null) {
                    ThreadLocalManager.setProperty(cacheKey, userSession);
                }
                return userSession;
            } finally {
                // Cleared in finally, so an exception from the lookup does not leave the flag set
                // and block later calls.
                concurrentAccess.set(false);
            }
        }
    }

    @Override
    public final UserSession getUserSession(String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return null;
        }

        UserSession userSession = (UserSession) ThreadLocalManager.getProperty(this.getClass().getName());
        if (userSession != null && userSession.getUserSessionId().equals(sessionId)) {
            return userSession;
        }

        // A null or blank user id from validateToken means the token is invalid, and null is
        // returned.
        String userId = validateToken(sessionId);
        if (StringUtils.isNotBlank(userId)) {
            UserDetail userDetail = null;
            try {
                // get() blocks until the DAO load finishes; an interruption or failure is logged
                // at debug level and treated as no user, so null is returned.
                userDetail = ServiceDispatcher.supplyAsyncService("admin", () -> ObjectContainer.getInstance(UserDetailDAO.class).loadUserById(userId)).get();
            } catch (InterruptedException | ExecutionException e) {
                log.debug(String.format("获取用户详细信息错误：%s", userId), e);
            }
            if (userDetail != null) {
                // The token itself becomes the session id, and the session's data area starts as
                // the default one.
                userSession = new UserSession(SessionType.User, sessionId, userDetail.getUserId());
                userSession.setUserName(userDetail.getUserName());
                userSession.setAutoLogout(userDetail.getAutoLogout());
                userDetail.getUserGroups().forEach(userSession::addUserGroup);
                userSession.setProperty("Dravedor_ERP_Data_Area", DataAreaHelper.getDefaultDataArea());
            }
        }

        return userSession;
    }

    @Override
    public List<UserSession> getUserSessions() {
        return Collections.emptyList();
    }
}
