package dravedor.erp.framework.core;

import java.util.concurrent.Future;
import java.util.function.Supplier;

/**
 * 服务分发器，执行客户端命令及异步服务调用
 */
public final class ServiceDispatcher {

	private ServiceDispatcher() {
	}

	public static Object callWithCommand(Command command) {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static <T> Future<T> supplyAsyncService(String userId, Supplier<T> supplier) {
		throw new UnsupportedOperationException("尚未实现");
	}
}
