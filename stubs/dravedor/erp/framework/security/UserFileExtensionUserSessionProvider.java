/*
 * 替身（stand-in）：代替外部帐号体系的令牌验证服务。请求头或参数X-Extension-Token中的令牌
 * 与主目录WEB-INF/config/users.xml中用户的token相符时，即为该用户的会话。
 */
package dravedor.erp.framework.security;

import org.dom4j.Element;

/**
 * 基于用户文件的外部帐号体系会话Provider（令牌模式）
 */
public class UserFileExtensionUserSessionProvider extends ExtensionUserSessionProviderHttpImpl {

	public UserFileExtensionUserSessionProvider() {
		super("X-Extension-Token", true);
	}

	@Override
	protected String validateToken(String token) {
		Element user = UserFileAuthentication.findUser("token", token);
		return user == null ? null : user.attributeValue("id");
	}
}
