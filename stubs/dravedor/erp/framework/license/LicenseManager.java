/*
 * 替身（stand-in）：代替厂商的许可证管理器与许可证服务器。厂商的许可证校验无法获得，
 * 此替身返回的许可证校验始终拒绝，没有任何密钥、设置或日期可以通过。
 */
package dravedor.erp.framework.license;

import dravedor.erp.framework.exception.ERPException;

/**
 * 许可证管理器
 */
public final class LicenseManager {

	private LicenseManager() {
	}

	/**
	 * 获取框架许可证
	 * @return 框架许可证，其校验始终拒绝
	 */
	public static License getFrameworkLicense() {
		return () -> {
			throw new ERPException("框架许可证校验未通过：无法连接许可证服务");
		};
	}
}
