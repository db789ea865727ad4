package dravedor.erp.framework.security;

import dravedor.erp.framework.data.DataAreaObjectContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户会话
 */
public class UserSession implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 会话类型 */
	private SessionType sessionType;
	/** 会话标识 */
	private String userSessionId;
	/** 用户标识 */
	private String userId;
	/** 用户名称 */
	private String userName;
	/** 用户组 */
	private List<String> userGroups = new ArrayList<>();
	/** 自动注销时间 */
	private long autoLogout;
	/** 会话属性 */
	private Map<String, String> properties = new HashMap<>();

	public UserSession(SessionType sessionType, String userSessionId, String userId) {
		this.sessionType = sessionType;
		this.userSessionId = userSessionId;
		this.userId = userId;
	}

	/**
	 * 获取当前账套的当前会话
	 * @return 当前会话，不存在时返回null
	 */
	public static UserSession current() {
		UserSessionManager userSessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
		return userSessionManager == null ? null : userSessionManager.getCurrentSession();
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public String getUserSessionId() {
		return userSessionId;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public List<String> getUserGroups() {
		return userGroups;
	}

	public long getAutoLogout() {
		return autoLogout;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void addUserGroup(String userGroup) {
		this.userGroups.add(userGroup);
	}

	public void setAutoLogout(long autoLogout) {
		this.autoLogout = autoLogout;
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}
}
