/*
 * Picks a UserSessionStore for User-type sessions from configuration and works out which session
 * belongs to the current thread or request. The constructor reads the "session-configuration"
 * section once and builds a memory, Redis or JDBC store. Every lookup, listing, addition and
 * removal after that goes to this one store. getCurrentUserSession saves the session it finds in a
 * thread-local slot under CACHEKEY, so later calls on the same thread skip the token search.
 * removeUserSession clears that slot when it removes the cached session.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.sessionstore.UserSessionStore;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreJDBCImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreMemoryImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreRedisImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Package-private, so only code in this package can create it; a bad store configuration makes the
 * constructor throw ERPException.
 */
class AuthenticationUserSessionProviderImpl implements UserSessionProvider {
    private static final Logger log = Logger.getLogger(AuthenticationUserSessionProviderImpl.class);
    /**
     * Key for the per-thread session slot in ThreadLocalManager; the class-name prefix keeps it
     * apart from other thread-local properties.
     */
    private static final String CACHEKEY = AuthenticationUserSessionProviderImpl.class.getName() + "#CurrentSession";

    /**
     * Set once by the constructor; every public method delegates to it.
     */
    private UserSessionStore sessionStore;

    AuthenticationUserSessionProviderImpl() {
        initUserSessionStore();
    }

    private void initUserSessionStore() {
        // With no section at all the memory store is used and nothing is logged; with a section
        // but a blank store property, a warning is logged first and Memory is used.
        ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("session-configuration");
        if (section == null) {
            sessionStore = new UserSessionStoreMemoryImpl();
        } else {
            String storeTypePropertyName = "dravedor.framework.security.session.store";
            String sessionStoreText = section.getProperty(storeTypePropertyName);
            if (StringUtils.isBlank(sessionStoreText)) {
                // The warning lists every UserSessionStoreType name joined by commas.
                log.warn(String.format("Config.xml文件%s属性未配置（默认值：%s），可选属性值：%s", storeTypePropertyName, UserSessionStoreType.Memory.name(), Arrays.stream(UserSessionStoreType.values()).map(Enum::name).collect(Collectors.joining(","))));
                sessionStoreText = UserSessionStoreType.Memory.name();
            }

            try {
                // valueOf needs an exact, case-sensitive enum name, so "memory" or " Memory"
                // throws IllegalArgumentException, which the catch below rewraps with the bad
                // value and the allowed names.
                UserSessionStoreType sessionStoreType = UserSessionStoreType.valueOf(sessionStoreText);
                if (sessionStoreType == UserSessionStoreType.Memory) {
                    this.sessionStore = new UserSessionStoreMemoryImpl();
                } else if (sessionStoreType == UserSessionStoreType.Redis) {
                    // Redis needs both hostname and port; the password is passed on as read, even
                    // when blank or absent.
                    String hostName = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("session-configuration").getProperty("dravedor.framework.security.session.redis.hostname");
                    if (StringUtils.isBlank(hostName)) {
                        throw new ERPException(ERPExceptionType.ERROR, String.format("Config.xml文件%s属性未配置", "dravedor.framework.security.session.redis.hostname"));
                    }

                    String port = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("session-configuration").getProperty("dravedor.framework.security.session.redis.port");
                    if (StringUtils.isBlank(port)) {
                        throw new ERPException(ERPExceptionType.ERROR, String.format("Config.xml文件%s属性未配置", "dravedor.framework.security.session.redis.port"));
                    }

                    // The port is parsed here only to check it; for example "6379x" fails and
                    // reports the port value as invalid.
                    try {
                        Integer.parseInt(port);
                    } catch (Exception e) {
                        throw new ERPException(ERPExceptionType.ERROR, String.format("Config.xml文件%s属性值无效", "dravedor.framework.security.session.redis.port"));
                    }

                    String password = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("session-configuration").getProperty("dravedor.framework.security.session.redis.password");
                    this.sessionStore = new UserSessionStoreRedisImpl(hostName, Integer.parseInt(port), password);
                } else if (sessionStoreType == UserSessionStoreType.JDBC) {
                    this.sessionStore = new UserSessionStoreJDBCImpl();
                } else {
                    // Reached for any enum constant other than the three handled above.
                    throw new ERPException(ERPExceptionType.ERROR, String.format("暂不支持的UserSessionStoreType：%s", sessionStoreText));
                }
            } catch (IllegalArgumentException e) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("Config.xml文件%s属性值%s无效，可选属性值：%s", storeTypePropertyName, sessionStoreText, Arrays.stream(UserSessionStoreType.values()).map(Enum::name).collect(Collectors.joining(","))), e);
            }
        }
    }

    @Override
    public UserSession getUserSession(String sessionId) {
        // Null, empty or whitespace-only ids return null without touching the store.
        if (StringUtils.isBlank(sessionId)) {
            return null;
        } else {
            return sessionStore.getUserSession(sessionId);
        }
    }

    @Override
    public UserSession getCurrentUserSession() {
        // Fast path: a session already resolved on this thread is returned without reading the
        // request again.
        UserSession userSession = (UserSession) ThreadLocalManager.getProperty(CACHEKEY);
        if (userSession != null) {
            return userSession;
        }

        // Token sources are tried in order: the thread-local "X-Access-Token" property, then the
        // request header, then the request parameter, then the cookie. The first one found wins,
        // so a header "abc" beats a cookie "xyz".
        userSession = getUserSession((String) ThreadLocalManager.getProperty("X-Access-Token"));
        if (userSession == null) {
            String sessionId = null;
            // With no current request, sessionId stays null and the lookup below returns null.
            HttpServletRequest request = HttpContext.current().getRequest();
            if (request != null) {
                if (sessionId == null && request.getHeader("X-Access-Token") != null) {
                    sessionId = request.getHeader("X-Access-Token");
                }

                if (sessionId == null && request.getParameter("X-Access-Token") != null) {
                    sessionId = request.getParameter("X-Access-Token");
                }

                if (sessionId == null) {
                    Cookie[] cookies = request.getCookies();
                    if (cookies != null) {
                        // Only the first cookie named X-Access-Token is used.
                        Optional<Cookie> accessTokenOptional = Arrays.stream(cookies).filter(cookie -> "X-Access-Token".equals(cookie.getName())).findFirst();
                        if (accessTokenOptional.isPresent()) {
                            sessionId = accessTokenOptional.get().getValue();
                        }
                    }
                }
            }

            userSession = getUserSession(sessionId);
        }
        // Only a found session is cached, so a missing one is searched for again on every call.
        if (userSession != null) {
            ThreadLocalManager.setProperty(CACHEKEY, userSession);
        }
        return userSession;
    }

    @Override
    public List<UserSession> getUserSessions() {
        // The unmodifiable wrapper stops callers from adding or removing entries through the
        // returned list.
        return Collections.unmodifiableList(sessionStore.getUserSessions());
    }

    @Override
    public void addUserSession(UserSession session) {
        // A null session throws NullPointerException, a non-User type throws ERPException, and an
        // id the store already holds is rejected as a duplicate.
        Objects.requireNonNull(session, "用户会话对象为空");
        if (session.getSessionType() != SessionType.User) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("%s仅支持%s类型会话", this.getClass().getName(), SessionType.User.name()));
        }

        UserSession currentSession = sessionStore.getUserSession(session.getUserSessionId());
        if (currentSession != null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("用户会话重复：%s", session.getUserSessionId()));
        }

        sessionStore.addUserSession(session);
    }

    @Override
    public void removeUserSession(String sessionId) {
        if (sessionId == null) {
            return;
        }

        // Only this thread's slot is checked; it is cleared when it holds the removed id, so this
        // thread cannot get the removed session back from the cache.
        UserSession currentSession = (UserSession) ThreadLocalManager.getProperty(CACHEKEY);
        if (currentSession != null && currentSession.getUserSessionId().equals(sessionId)) {
            ThreadLocalManager.removeProperty(CACHEKEY);
        }

        sessionStore.removeUserSession(sessionId);
    }
}
