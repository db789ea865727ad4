package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * 基于Redis的用户会话存储：每个会话以序列化后的字节保存在键dravedor:usersession:&lt;会话标识&gt;下
 */
public class UserSessionStoreRedisImpl implements UserSessionStore {

	private static final String KEY_PREFIX = "dravedor:usersession:";

	private final JedisPool jedisPool;

	public UserSessionStoreRedisImpl(String hostName, int port, String password) {
		this.jedisPool = new JedisPool(new JedisPoolConfig(), hostName, port, Protocol.DEFAULT_TIMEOUT,
				StringUtils.isBlank(password) ? null : password);
	}

	private static byte[] key(String sessionId) {
		return (KEY_PREFIX + sessionId).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public UserSession getUserSession(String sessionId) {
		try (Jedis jedis = jedisPool.getResource()) {
			byte[] value = jedis.get(key(sessionId));
			return value == null ? null : SerializationUtils.deserialize(value);
		}
	}

	@Override
	public List<UserSession> getUserSessions() {
		List<UserSession> userSessions = new ArrayList<>();
		try (Jedis jedis = jedisPool.getResource()) {
			for (String key : jedis.keys(KEY_PREFIX + "*")) {
				byte[] value = jedis.get(key.getBytes(StandardCharsets.UTF_8));
				if (value != null) {
					userSessions.add(SerializationUtils.deserialize(value));
				}
			}
		}
		return userSessions;
	}

	@Override
	public void addUserSession(UserSession session) {
		try (Jedis jedis = jedisPool.getResource()) {
			jedis.set(key(session.getUserSessionId()), SerializationUtils.serialize(session));
		}
	}

	@Override
	public void removeUserSession(String sessionId) {
		try (Jedis jedis = jedisPool.getResource()) {
			jedis.del(key(sessionId));
		}
	}
}
