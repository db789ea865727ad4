package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录删除前事件
 */
public class DravedorRecordBeforeDeleteEvent extends ApplicationEvent {

	public DravedorRecordBeforeDeleteEvent(DravedorRecord record) {
		super(record);
	}

	public DravedorRecord getRecord() {
		return (DravedorRecord) getSource();
	}
}
