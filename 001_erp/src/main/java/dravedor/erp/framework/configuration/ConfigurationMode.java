package dravedor.erp.framework.configuration;

/**
 * 配置对象的模式
 */
public enum ConfigurationMode {
	/** 只读，不能写回配置文件 */
	ReadOnly,
	/** 可编辑，可以写回配置文件 */
	Editable
}
