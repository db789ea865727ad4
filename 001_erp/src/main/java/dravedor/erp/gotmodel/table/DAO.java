package dravedor.erp.gotmodel.table;

/**
 * 账套的数据访问对象
 */
public interface DAO {

	void insert(DravedorRecord record);

	void update(DravedorRecord record);

	void delete(DravedorRecord record);

	/**
	 * 按记录标识读取记录，不存在时返回null
	 */
	<T extends DravedorRecord> T load(Class<T> recordClass, long recId);
}
