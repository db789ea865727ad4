/*
 * 替身（stand-in）：代替厂商的登录服务（认证管理器与用户信息服务）。
 * 用户保存在主目录的WEB-INF/config/users.xml中：密码为SHA-256摘要，另有用户组、锁定与有效标记及可登录的令牌。
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.dom4j.Element;

/**
 * 基于用户文件的认证管理器与用户信息DAO
 */
public class UserFileAuthentication implements AuthenticationManager, UserDetailDAO {

	/**
	 * 查找用户元素，不存在时返回null
	 */
	static Element findUser(String attributeName, String value) {
		File usersFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/config/users.xml");
		for (Object user : FileIOXML.loadDocument(usersFile.getAbsolutePath()).getRootElement().elements("user")) {
			if (value != null && value.equals(((Element) user).attributeValue(attributeName))) {
				return (Element) user;
			}
		}
		return null;
	}

	@Override
	public void login(String userName, String password) {
		Element user = findUser("id", userName);
		if (user == null || password == null || !DigestUtils.sha256Hex(password).equals(user.attributeValue("password"))) {
			throw new ERPException(ERPExceptionType.WARN, "用户名或密码错误");
		}
	}

	@Override
	public String loginByToken(String token) {
		Element user = findUser("token", token);
		if (user == null) {
			throw new ERPException(ERPExceptionType.WARN, "登录令牌无效");
		}
		return user.attributeValue("id");
	}

	@Override
	public UserDetail loadUserById(String userId) {
		Element user = findUser("id", userId);
		if (user == null) {
			return null;
		}
		List<String> userGroups = new ArrayList<>();
		for (Object group : user.elements("group")) {
			userGroups.add(((Element) group).getTextTrim());
		}
		return new UserDetail() {
			@Override
			public String getUserId() {
				return user.attributeValue("id");
			}

			@Override
			public String getUserName() {
				return user.attributeValue("name");
			}

			@Override
			public long getAutoLogout() {
				return Long.parseLong(user.attributeValue("autoLogout", "0"));
			}

			@Override
			public boolean isAccountLocked() {
				return Boolean.parseBoolean(user.attributeValue("locked"));
			}

			@Override
			public boolean isEnabled() {
				return Boolean.parseBoolean(user.attributeValue("enabled"));
			}

			@Override
			public Collection<String> getUserGroups() {
				return userGroups;
			}
		};
	}
}
