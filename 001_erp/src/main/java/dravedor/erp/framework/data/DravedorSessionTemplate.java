/*
 * Runs a block of code inside a new DravedorSession and always closes that session afterwards,
 * ignoring any error from close. The block may open and commit transactions through the static tts
 * methods. Runtime exceptions are rethrown as they are. Any other throwable, Errors included, is
 * wrapped in an ERPException.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.function.Supplier;

public class DravedorSessionTemplate {
	
	private static <T> T run(DravedorSessionCallBack<T> callback) {
		
		DravedorSession dravedorSession = null;
		T result;
		try {			
			dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class).newDravedorSession();
			result = callback.execute();
			
			if(dravedorSession.existsTransaction()) {
				// Thrown inside the try, so the catch below rolls the leftover transaction back
				// before rethrowing.
				throw new ERPException(ERPExceptionType.WARN, "关闭Session前，仍存在未提交事务！");
			}
			return result;
		}catch(Throwable e ) {
			if(dravedorSession!=null && dravedorSession.existsTransaction()) {
				dravedorSession.rollbackTransaction();
			}
			if(e instanceof RuntimeException) {
				throw (RuntimeException)e;
			}else
				throw new ERPException("数据访问操作时出现错误", e);
		}finally {
			if(dravedorSession!=null)
				try {
					dravedorSession.close();
				}catch(Exception e) {
					// 关闭失败时忽略
				}
		}		
	}
	
	public static void run(Runnable runnable){
		run(new DravedorSessionCallBack<Void>() {
			public Void execute() throws Throwable {
				runnable.run();
				return null;
			}
		});
	}
	public static <T> T supply(Supplier<T> supplier) {
		return run(new DravedorSessionCallBack<T>() {
			public T execute() throws Throwable {
				return supplier.get();
			}
		});
	}
}
