package dravedor.erp.framework.services;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.UserSessionCreatedEvent;
import dravedor.erp.framework.event.UserSessionDestroyedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.AuthenticationManager;
import dravedor.erp.framework.security.LoginCallback;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserDetail;
import dravedor.erp.framework.security.UserDetailDAO;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户会话服务：通过AuthenticationManager认证，由UserDetailDAO读取用户信息，在账套中创建并注册用户会话
 */
public class UserSessionServiceImpl implements UserSessionService {

	@Override
	public UserSession login(String userId, String password, Object clientInfo, String dataArea) {
		ObjectContainer.getInstance(AuthenticationManager.class).login(userId, password);
		return createSession(userId, clientInfo, dataArea);
	}

	@Override
	public Object login(String userId, String password, Object clientInfo, LoginCallback<?> loginCallback, String dataArea) {
		return loginCallback.callback(login(userId, password, clientInfo, dataArea));
	}

	@Override
	public UserSession loginByToken(String token, Object clientInfo, String dataArea) {
		String userId = ObjectContainer.getInstance(AuthenticationManager.class).loginByToken(token);
		return createSession(userId, clientInfo, dataArea);
	}

	@Override
	public Object loginByToken(String token, Object clientInfo, LoginCallback<?> loginCallback, String dataArea) {
		return loginCallback.callback(loginByToken(token, clientInfo, dataArea));
	}

	@Override
	public UserSession loginByCode(String code, Function<String, String> userIdFunction) {
		return createSession(userIdFunction.apply(code), null, null);
	}

	@Override
	public Object loginByCode(String code, Function<String, String> userIdFunction, LoginCallback<?> loginCallback) {
		return loginCallback.callback(loginByCode(code, userIdFunction));
	}

	@Override
	public void logout() {
		UserSession userSession = UserSession.current();
		if (userSession == null) {
			return;
		}
		// 先从HttpSession移除：HttpContext.getSession()会重新注册HttpSession中未注册的用户会话
		HttpSession httpSession = HttpContext.current().getSession();
		if (httpSession != null) {
			httpSession.removeAttribute(ThreadConstants.USER_SESSION);
		}
		ObjectContainer.getInstance(UserSessionManager.class, userSession.getProperty("Dravedor_ERP_Data_Area")).removeSession(userSession);
		ApplicationEventHelper.publishApplicationEvent(new UserSessionDestroyedEvent(userSession));
	}

	/**
	 * 读取用户信息，拒绝锁定或失效的用户，在账套中创建并注册用户会话
	 */
	@SuppressWarnings("unchecked")
	private UserSession createSession(String userId, Object clientInfo, String dataArea) {
		UserDetail userDetail = ObjectContainer.getInstance(UserDetailDAO.class).loadUserById(userId);
		if (userDetail == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("用户%s不存在", userId));
		}
		if (userDetail.isAccountLocked() || !userDetail.isEnabled()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("用户%s已被锁定或失效", userId));
		}
		String dataAreaName = StringUtils.isBlank(dataArea) ? DataAreaHelper.getDefaultDataArea() : dataArea;
		if (ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataAreaName) == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("账套%s不存在或未启用", dataAreaName));
		}
		UserSession userSession = new UserSession(SessionType.User, UUID.randomUUID().toString(), userDetail.getUserId());
		userSession.setUserName(userDetail.getUserName());
		userSession.setAutoLogout(userDetail.getAutoLogout());
		userDetail.getUserGroups().forEach(userSession::addUserGroup);
		userSession.setProperty("Dravedor_ERP_Data_Area", dataAreaName);
		// 在会话所属的账套中注册（JDBC存储保存在当前账套的数据库中）
		DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
		switcher.startUsingDataArea(dataAreaName);
		try {
			ObjectContainer.getInstance(UserSessionManager.class, dataAreaName).registerNewSession(userSession);
		} finally {
			switcher.endUsingDataArea(dataAreaName);
		}
		HttpServletRequest request = HttpContext.current().getRequest();
		if (request != null) {
			// 登录前已有的容器会话换用新的会话标识
			if (request.getSession(false) != null) {
				request.changeSessionId();
			}
			request.getSession(true).setAttribute(ThreadConstants.USER_SESSION, userSession);
		}
		// 本次请求后续的处理以新会话为当前会话
		ThreadLocalManager.setProperty("X-Access-Token", userSession.getUserSessionId());
		ApplicationEventHelper.publishApplicationEvent(new UserSessionCreatedEvent(userSession,
				clientInfo instanceof Map ? (Map<String, Object>) clientInfo : null));
		return userSession;
	}
}
