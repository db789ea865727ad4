package dravedor.erp.framework.data;

/**
 * 账套事件监听器接口
 */
public interface DataAreaListener {

	void onDataAreaIntialized(String dataAreaId);

	void onDataAreaCreated(String dataAreaId);

	void onDataAreaActivated(String dataAreaId);

	void onDataAreaDisabled(String dataAreaId);
}
