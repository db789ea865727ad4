package dravedor.erp.framework.core;

/**
 * 层类的类型，名称与实体类型一致
 */
public enum LayerClassType {
	Class,
	DataType,
	Table,
	Form,
	Report
}
