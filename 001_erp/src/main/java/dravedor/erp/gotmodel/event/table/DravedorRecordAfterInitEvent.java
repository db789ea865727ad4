package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录初始化后事件
 */
public class DravedorRecordAfterInitEvent extends ApplicationEvent {

	public DravedorRecordAfterInitEvent(DravedorRecord record) {
		super(record);
	}

	public DravedorRecord getRecord() {
		return (DravedorRecord) getSource();
	}
}
