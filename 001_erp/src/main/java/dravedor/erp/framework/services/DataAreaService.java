package dravedor.erp.framework.services;

import java.util.Map;

/**
 * 账套服务，供客户端登录前获取账套列表
 */
public interface DataAreaService {

	/**
	 * 获取已启用的账套
	 * @return 账套名称到账套标签的映射
	 */
	Map<String, String> getDataAreas();
}
