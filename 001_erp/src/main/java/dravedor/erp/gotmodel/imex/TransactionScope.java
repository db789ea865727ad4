/*
 * Selects one transaction for the whole import or one per row.
 */
package dravedor.erp.gotmodel.imex;

/**
 * @description 事务范围定义，Global表示全局，整个导入是一个全局事务，Row表示按照一行进行一个事务
 */
public enum TransactionScope {
	Global, Row;
}
