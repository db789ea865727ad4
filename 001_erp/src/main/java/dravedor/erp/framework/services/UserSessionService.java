package dravedor.erp.framework.services;

import dravedor.erp.framework.security.LoginCallback;
import dravedor.erp.framework.security.UserSession;

import java.util.function.Function;

/**
 * 用户会话服务，负责登录与注销
 */
public interface UserSessionService {

	UserSession login(String userId, String password, Object clientInfo, String dataArea);

	Object login(String userId, String password, Object clientInfo, LoginCallback<?> loginCallback, String dataArea);

	UserSession loginByToken(String token, Object clientInfo, String dataArea);

	Object loginByToken(String token, Object clientInfo, LoginCallback<?> loginCallback, String dataArea);

	UserSession loginByCode(String code, Function<String, String> userIdFunction);

	Object loginByCode(String code, Function<String, String> userIdFunction, LoginCallback<?> loginCallback);

	void logout();
}
