package dravedor.erp.framework.data;

/**
 * DravedorSession工厂接口
 */
public interface DravedorSessionFactory {

	DravedorSession getCurrentDravedorSession();

	DravedorSession newDravedorSession();

	void closeDravedorSession(DravedorSession dravedorSession);
}
