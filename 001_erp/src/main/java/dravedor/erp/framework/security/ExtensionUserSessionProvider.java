/*
 * Read-only contract for sessions from an external account system: lookup by id, current session,
 * all sessions.
 */
package dravedor.erp.framework.security;

import java.util.List;

/**
 * 外部帐号体系UserSessionProvider接口
 */
public interface ExtensionUserSessionProvider {
    UserSession getUserSession(String sessionId);

    UserSession getCurrentUserSession();

    List<UserSession> getUserSessions();
}
