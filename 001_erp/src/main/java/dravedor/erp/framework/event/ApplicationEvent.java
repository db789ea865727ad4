package dravedor.erp.framework.event;

import java.util.EventObject;

/**
 * 应用事件基类
 */
public abstract class ApplicationEvent extends EventObject {

	public ApplicationEvent(Object source) {
		super(source);
	}

	/**
	 * 是否异步处理，默认同步
	 * @return true表示异步处理
	 */
	public boolean isAsync() {
		return false;
	}
}
