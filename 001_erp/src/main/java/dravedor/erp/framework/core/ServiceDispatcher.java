package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.data.Transactional;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.util.ClassUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

/**
 * 服务分发器：按命令调用在对象容器中以接口注册的服务；登录、注销、获取账套和客户端日志不需要用户会话，
 * 其他业务调用需要当前用户会话。调用在DravedorSession中执行
 */
public final class ServiceDispatcher {

	private ServiceDispatcher() {
	}

	public static Object callWithCommand(Command command) {
		if (command.getCommandType() == CommandType.BizCall && UserSession.current() == null) {
			throw new ERPException(ERPExceptionType.WARN, "用户尚未登录或Session已过期，请重新登录！");
		}
		try {
			Class<?> serviceType = ClassUtils.loadClass(command.className);
			Object service = ObjectContainer.getInstance(serviceType);
			if (service == null) {
				throw new ERPException(String.format("服务%s未注册", command.className));
			}
			List<String> argTypes = command.argType == null ? Collections.emptyList() : command.argType;
			Class<?>[] parameterTypes = new Class<?>[argTypes.size()];
			for (int i = 0; i < parameterTypes.length; i++) {
				parameterTypes[i] = toType(argTypes.get(i));
			}
			Method method = serviceType.getMethod(command.methodName, parameterTypes);
			// 参数值转换为参数类型（JSON解析出的值）
			Object[] args = new Object[parameterTypes.length];
			for (int i = 0; i < args.length; i++) {
				Object value = command.argValue.get(i);
				args[i] = value == null || parameterTypes[i].isInstance(value) ? value
						: TypeUtils.cast(value, method.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
			}
			// 实现类方法带@Transactional时在事务中执行，抛出异常时由DravedorSessionTemplate回滚
			boolean transactional = service.getClass().getMethod(command.methodName, parameterTypes).isAnnotationPresent(Transactional.class);
			return DravedorSessionTemplate.supply(() -> {
				if (transactional) {
					DravedorSession.ttsbegin();
				}
				Object result = invoke(method, service, args);
				if (transactional) {
					DravedorSession.ttscommit();
				}
				return result;
			});
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			throw new ERPException(String.format("服务方法不存在：%s.%s%s", command.className, command.methodName, command.argType), e);
		}
	}

	/**
	 * 参数类型：java.lang下的类可用简单类名，其他类用全名，基本类型及其数组用类型名（如int、byte[]）
	 */
	private static Class<?> toType(String argType) throws ClassNotFoundException {
		if (Character.isLowerCase(argType.charAt(0)) && !argType.contains(".")) {
			return org.apache.commons.lang3.ClassUtils.getClass(argType);
		}
		return ClassUtils.loadClass(argType.contains(".") ? argType : "java.lang." + argType);
	}

	private static Object invoke(Method method, Object service, Object[] args) {
		try {
			return method.invoke(service, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new ERPException(ERPExceptionType.ERROR, String.format("服务调用错误：%s", method), e.getCause());
		} catch (IllegalAccessException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("服务调用错误：%s", method), e);
		}
	}

	/**
	 * 在另一线程中以服务用户的身份在当前账套中执行，执行后注销服务会话
	 */
	public static <T> Future<T> supplyAsyncService(String userId, Supplier<T> supplier) {
		String dataArea = DataAreaHelper.getCurrentDataArea();
		return CompletableFuture.supplyAsync(() -> {
			try {
				ServiceGuard.ensureFrameworkPolicy(userId, dataArea);
				return DravedorSessionTemplate.supply(supplier);
			} finally {
				ObjectContainer.getInstance(UserSessionManager.class, dataArea).removeSession(UserSession.current());
				ThreadLocalManager.clear();
			}
		});
	}
}
