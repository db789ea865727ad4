package dravedor.erp.gotmodel.table;

/**
 * 基于无状态会话的数据访问对象
 */
public class DAOStatelessSessionImpl implements DAO {

	private final String dataArea;

	public DAOStatelessSessionImpl(String dataArea) {
		this.dataArea = dataArea;
	}
}
