/*
 * Enforces per-endpoint login rules for Spring MVC controller methods and, for anonymous
 * endpoints, sets up and later tears down a thread-bound service login. preHandle reads the
 * Authorize annotation of the target method. It then lets the call through, throws ERPException to
 * refuse it, or, for the Anonymous policy with no logged-in user, resolves a data area, registers
 * a framework identity, opens a database session and marks the thread with KEY_Anonymous and
 * KEY_DataArea. afterCompletion reads those thread-local marks to decide whether to roll back,
 * close the session and drop the user session, and it clears the marks in all cases. Both methods
 * must run on the same request thread, since their shared state lives in ThreadLocalManager.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceGuard;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.ArrayList;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 负责对Controller方法的鉴权处理。
 *
 */
public class WebAuthorizeInterceptor extends HandlerInterceptorAdapter {

	private Logger log = Logger.getLogger(WebAuthorizeInterceptor.class);

	/**
	 * Thread-local key set to true only after preHandle has completed an anonymous login;
	 * afterCompletion uses it to decide whether any cleanup is owed.
	 */
	public static final String KEY_Anonymous = WebAuthorizeInterceptor.class.getName() + "#Anonymous";
	/**
	 * Thread-local key holding the resolved data area name, so afterCompletion can look up the
	 * matching UserSessionManager.
	 */
	public static final String KEY_DataArea = WebAuthorizeInterceptor.class.getName() + "Dataarea";

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		// Only controller methods are checked; other handler types pass without any check.
		if (handler instanceof HandlerMethod) {
			HandlerMethod hm = (HandlerMethod) handler;
			// 鉴权处理
			validateAuthorize(request, hm);
		}
		// Refusal is signalled by the ERPException thrown from validateAuthorize, so reaching this
		// line always allows the request.
		return true;
	}

	/**
	 * 在Controller方法处理前，根据{@link Authorize}注解的策略执行不同的处理逻辑：<br/>
	 * <ol>
	 * <li>未指定鉴权策略<br/>
	 * 1.判断是否存在登录用户，存在则直接通过鉴权;<br/>
	 * 2.若未登录，如果当前是调试模式，则跳过鉴权(仅限定程序调试);<br/>
	 * 3.若非调试模式，则位于包{@code *.layers.*.web}的接口拒绝访问，要求登录，非上述范围则直接通过鉴权 </li>
	 * <br/>
	 * <li>{@link AuthorizePolicy#Authenticated}<br/>
	 * 要求登录，未登录或登录过期则抛{@link ERPException}异常 </li>
	 * <br/>
	 * <li>{@link AuthorizePolicy#Anonymous}<br/>
	 * 匿名访问，该处理会检测是否存在实际登录用户，若有则直接通过鉴权(忽略用户标识配置)，否则检测请求携带的数据参数，并据此创建用户会话。</li>
	 * </ol>
	 *
	 * @param request
	 *            web请求
	 * @param hm
	 *            处理请求的方法信息
	 */
	private void validateAuthorize(HttpServletRequest request, HandlerMethod hm) {
		Authorize authorize = hm.getMethodAnnotation(Authorize.class);
		if (authorize == null) {
			// Without an annotation, a call is refused only when no user is logged in, debug mode
			// is off and the controller's package matches the pattern. For example,
			// com.x.layers.sales.web and com.x.layers.sales.web.api match, while layers.sales.web
			// (no leading segment) and com.x.sales.web do not.
			if (UserSession.current() == null && !FrameworkEnvironment.isDebug()
					&& hm.getBeanType().getPackage().getName()
							.matches("^(\\w+\\.)+layers\\.\\w+\\.web(\\.\\w+)*$")) {
				throw new ERPException("拒绝访问：接口要求完成登录验证，当前未登录或登录已过期");
			}
		} else {
			AuthorizePolicy policy = authorize.policy();
			switch (policy) {
				case Anonymous:
					// An already logged-in user is kept as is, and the annotation's userId is
					// ignored.
					if (UserSession.current() == null) {
						// 检测数据账套参数
						String dataAreaParamKey = "_dataarea";
						// The header wins; the request parameter of the same name is read only
						// when the header is blank.
						String dataArea = request.getHeader(dataAreaParamKey);
						if (StringUtils.isBlank(dataArea)) {
							dataArea = request.getParameter(dataAreaParamKey);
						}
						DataAreaManager dam = ObjectContainer.getInstance(DataAreaManager.class);
						// With no data area given and exactly one configured, that one is used;
						// with two or more configured, the caller must name one.
						if (StringUtils.isBlank(dataArea) && dam.getDataAreas().size() == 1) {
							dataArea = new ArrayList<DataArea>(dam.getDataAreas()).get(0).getName();
						}
						// 校验有效性
						if (StringUtils.isBlank(dataArea) || dam.getDataArea(dataArea) == null) {
							throw new ERPException(String.format(
									"拒绝访问：匿名登录接口缺少账套信息，通过参数%s携带账套信息", dataAreaParamKey));
						}
						String anonymousUserId = authorize.userId();
						if (StringUtils.isBlank(anonymousUserId)) {
							anonymousUserId = FrameworkEnvironment.getWebAnonymousUserId();
						}
						// For example, an annotation userId of 42, or a blank one with a default
						// anonymous id of 42, yields the login name service_42.
						String userName = "service_" + anonymousUserId;
						try {
							// 会话
							ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, UUID.randomUUID().toString());
							ServiceGuard.ensureFrameworkPolicy(userName, dataArea);
							// 数据库连接
							ObjectContainer.getInstance(DravedorSessionFactory.class).newDravedorSession();
							// 标记
							ThreadLocalManager.setProperty(KEY_Anonymous, true);
							ThreadLocalManager.setProperty(KEY_DataArea, dataArea);
						} catch (Throwable e) {
							// Undoes the partial login: the session id is removed and the current
							// user session is handed to this data area's manager for removal
							// before the original error is rethrown.
							ThreadLocalManager.removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
							UserSessionManager usm = ObjectContainer.getInstance(UserSessionManager.class, dataArea);
							if (usm != null) {
								UserSession session = UserSession.current();
								usm.removeSession(session);
							}
							throw e;
						}
					}
					break;
				case Authenticated:
					// Unlike the unannotated case, this check ignores debug mode and the
					// controller's package.
					if (UserSession.current() == null) {
						throw new ERPException("拒绝访问：接口要求完成登录验证，当前未登录或登录已过期");
					}
					break;
				// Any other policy value passes without a check.
				default:
					break;
			}
		}
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object hm, Exception ex)
			throws Exception {
		try {
			// 释放当前线程数据库连接
			Object anonymous = ThreadLocalManager.getProperty(KEY_Anonymous);
			// Only threads marked by the anonymous branch of preHandle own a session here; all
			// other requests skip straight to clearing the marks.
			if (anonymous != null && (Boolean) anonymous) {
				DravedorSession session = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
				if (session != null) {
					// A transaction still open at request end is rolled back rather than
					// committed, and a warning carrying the handler's text is logged whether or
					// not the rollback itself failed.
					if (session.existsTransaction()) {
						try {
							DravedorSession.ttsrollback();
						} catch (Throwable t) {
							log.warn("DravedorSession关闭异常", t);
						} finally {
							log.warn("关闭Session前，仍存在未提交事务！", new ERPException(hm.toString()));
						}
					}
					try {
						// Closing runs even after a failed rollback; its own failure is logged and
						// does not stop the steps below.
						ObjectContainer.getInstance(DravedorSessionFactory.class).closeDravedorSession(session);
					} catch (Throwable t) {
						log.error("关闭匿名登录DravedorSession错误", t);
					}
				}
				ThreadLocalManager.removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
				try {
					String dataArea = (String) ThreadLocalManager.getProperty(KEY_DataArea);
					UserSessionManager usm = ObjectContainer.getInstance(UserSessionManager.class, dataArea);
					if (usm != null) {
						// The user session is removed only if one is still current.
						UserSession userSession = UserSession.current();
						if (userSession != null) {
							usm.removeSession(userSession);
						}
					}
				} catch (Throwable t) {
					log.error("注销匿名登录UserSession错误", t);
				}
			}
		} finally {
			// Cleared in finally so a pooled thread does not carry the anonymous marks into its
			// next request.
			ThreadLocalManager.removeProperty(KEY_Anonymous);
			ThreadLocalManager.removeProperty(KEY_DataArea);
		}
	}
}
