/*
 * Gives one shared access point to the current thread's servlet request and response through
 * Spring's RequestContextHolder, and to the HTTP session. When no HTTP request is bound, the
 * session is taken from the WebSocket endpoint config instead. Fetching the session also registers
 * its user session again with the data area's UserSessionManager if the manager no longer knows
 * it.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.websocket.EndpointConfig;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 本地当前请求环境
 *
 */
public final class HttpContext {
	/**
	 * The only instance; it holds no state, and all data comes from the current thread's request
	 * attributes or WebSocket config.
	 */
	private static HttpContext context = new HttpContext();

	private HttpContext() {
	}

	public static HttpContext current() {
		return context;
	}

	/**
	 * 获取本地线程中的request对象
	 * 
	 * @return {@link HttpServletRequest}
	 */
	public HttpServletRequest getRequest() {
		// Returns null when no request attributes are bound to the current thread, as happens
		// outside a request handled through Spring.
		ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder
				.getRequestAttributes();
		if (requestAttributes != null) {
			return requestAttributes.getRequest();
		}
		return null;
	}

	/**
	 * 获取本地线程中的response对象
	 * 
	 * @return {@link HttpServletResponse}
	 */
	public HttpServletResponse getResponse() {
		ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder
				.getRequestAttributes();
		if (requestAttributes != null) {
			return requestAttributes.getResponse();
		}
		return null;
	}

	/**
	 * 获取本地线程中的session对象
	 * 
	 * @return {@link HttpSession}
	 */
	public synchronized HttpSession getSession() {
		HttpServletRequest httpRequest = getRequest();
		// The WebSocket endpoint config is consulted only when no HTTP request is bound.
		EndpointConfig endpointConfig = WebSocketContextHolder.getEndpointConfig();
		if (httpRequest != null) {
			// Passing false means a missing session is not created here.
			HttpSession session = httpRequest.getSession(false);
			if (session != null) {
				Object obj = session.getAttribute(ThreadConstants.USER_SESSION);
				UserSession userSession = null;
				if (obj instanceof UserSession) {
					userSession = (UserSession) obj;
				}
				if (userSession != null) {
					// The session's data-area property selects which UserSessionManager instance
					// is used.
					String dataArea = userSession.getProperty("Dravedor_ERP_Data_Area");
					UserSessionManager userSessionManager = ObjectContainer.getInstance(UserSessionManager.class,
							dataArea);
					UserSession registerUserSession = userSessionManager.getSession(userSession.getUserSessionId());
					// A user session held in the HTTP session but unknown to the manager is
					// registered again, so fetching the session also restores its registration.
					if (registerUserSession == null) {
						userSessionManager.registerNewSession(userSession);
					}
				}
			}
			return session;
		} else {
			if (endpointConfig != null) {
				// For WebSocket calls, the session is read from the endpoint's user properties
				// under the key of the HttpSession class name.
				return (HttpSession) endpointConfig.getUserProperties().get(HttpSession.class.getName());
			}
		}
		return null;
	}

	/**
	 * 判断session是否存在
	 * 
	 * @return true表示存在，false表示不存在
	 */
	public boolean sessionExists() {
		// Goes through getSession, so a simple existence check also carries out the
		// re-registration described there.
		if (getSession() != null) {
			return true;
		}
		return false;
	}

	/**
	 * 创建新的{@link HttpSession}
	 * 
	 * @return {@link HttpSession}
	 */
	public HttpSession createSession() {
		// Refuses to replace an existing session; otherwise getSession(true) on the current
		// request creates a new one.
		if (sessionExists()) {
			throw new ERPException(ERPExceptionType.WARN, "HttpSession已经存在，不能重复创建！");
		}
		return getRequest().getSession(true);
	}
}
