package dravedor.erp.framework.data;

/**
 * 在DravedorSession中执行的回调
 */
@FunctionalInterface
public interface DravedorSessionCallBack<T> {

	T execute() throws Throwable;
}
