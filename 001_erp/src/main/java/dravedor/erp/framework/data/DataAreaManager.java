package dravedor.erp.framework.data;

import java.util.Collection;

/**
 * 账套管理员，负责启动、停用账套
 */
public interface DataAreaManager {
	
	/**
	 * 初始化所有已启用的账套
	 */
	public void initDataAreas();
	
	/**
	 * 获取当前账套集合，即所有已启用的账套，其中每个账套的管理状态均不是“废弃”状态
	 * @return 当前账套集合
	 */
	public Collection<DataArea> getDataAreas();

	/**
	 * 断开账套的使用
	 * @param dataArea 待停用的账套名称
	 */
	public void disableDataArea(String dataArea);
	
	/**
	 * 启用账套
	 * @param dataArea 待启用的账套名称
	 */
	public void enableDataArea(String dataArea);

	/**
	 * 根据配置文件加载账套集合
	 * @return 配置文件中账套集合
	 */
	public Collection<DataArea> getDataAreasFromConfig();
	
	/**
	 * 获取当前的账套名称
	 * @return 账套名称
	 */
	 public String getCurrentDataArea();
	 
	 /**
	  * 获取默认的账套名称
	  * @return 默认的账套
	  */
	 public String getDefaultDataArea();
	 
	 /**
	  * 获取指定的账套对象
	  * @param name 账套名称
	  * @return 对应的账套，如果指定名称的账套不存在，则返回null
	  */
	 public DataArea getDataArea(String name);

	/**
	 * 销毁所有账套，这样做便于后续彻底关闭GongqiApplicationContext实例
	 */
	public void destroyDataAreas();
}
