package dravedor.erp.gotmodel.table;

/**
 * 数据区的数据访问对象
 */
public interface DAO {
}
