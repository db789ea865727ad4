package dravedor.erp.framework.data;

/**
 * 创建账套的工厂接口
 */
public interface DataAreaFactory {

	void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword);

	void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword,
			String dbDriverClass, String dbDialect);
}
