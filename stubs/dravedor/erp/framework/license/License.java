/*
 * 替身（stand-in）：代替厂商的框架许可证。厂商的许可证校验无法获得，此替身的校验始终拒绝。
 */
package dravedor.erp.framework.license;

/**
 * 框架许可证
 */
public interface License {

	/**
	 * 校验许可证，不通过时抛出ERPException
	 */
	void validate();
}
