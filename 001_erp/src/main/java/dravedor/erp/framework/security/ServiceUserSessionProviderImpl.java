/*
 * Holds background service sessions in memory in a ConcurrentHashMap keyed by session id. A
 * session can be added only if it is Service-type, its id starts with "service_" and the map does
 * not already hold that id. The current session is found from the id that ThreadLocalManager holds
 * under ThreadConstants.USER_SESSION_ID. Add and remove are synchronized, so no other add or
 * remove runs between the duplicate check and the put.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务会话Provider
 */
class ServiceUserSessionProviderImpl implements UserSessionProvider {
    private static final String SESSIONID_PREFIX = "service_";

    private Map<String, UserSession> userSessionMap = new ConcurrentHashMap<>();

    @Override
    public UserSession getUserSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        return userSessionMap.get(sessionId);
    }

    @Override
    public UserSession getCurrentUserSession() {
        String sessionId = (String) ThreadLocalManager.getProperty(ThreadConstants.USER_SESSION_ID);
        // A thread id without the "service_" prefix throws a WARN-level ERPException; a null id
        // passes through and yields null.
        if (sessionId != null && !sessionId.startsWith(SESSIONID_PREFIX)) {
            throw new ERPException(ERPExceptionType.WARN, String.format("当前sessionId为%s，不是标准的后台服务Session，但却没有对应的HttpSession对象！", sessionId));
        }
        return getUserSession(sessionId);
    }

    @Override
    public List<UserSession> getUserSessions() {
        // Copied into a new list, so callers get an unmodifiable snapshot taken at call time.
        return Collections.unmodifiableList(new ArrayList<>(userSessionMap.values()));
    }

    @Override
    public synchronized void addUserSession(UserSession session) {
        Objects.requireNonNull(session, "服务会话对象不允许为空");
        // Checks run in this order: duplicate, then type, then prefix. For example, a new Service
        // session with id "user_1" fails on the id format.
        if (userSessionMap.containsKey(session.getUserSessionId())) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("服务会话重复：%s", session.getUserSessionId()));
        }
        if (session.getSessionType() != SessionType.Service) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("会话类型错误：%s", session.getUserSessionId()));
        }
        if (!session.getUserSessionId().startsWith(SESSIONID_PREFIX)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("服务会话Id格式错误：%s", session.getUserSessionId()));
        }

        userSessionMap.put(session.getUserSessionId(), session);
    }

    @Override
    public synchronized void removeUserSession(String sessionId) {
        if (sessionId == null) {
            return;
        }
        userSessionMap.remove(sessionId);
    }
}
