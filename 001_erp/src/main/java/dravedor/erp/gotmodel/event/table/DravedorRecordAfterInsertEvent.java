package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录插入后事件
 */
public class DravedorRecordAfterInsertEvent extends ApplicationEvent {

	public DravedorRecordAfterInsertEvent(DravedorRecord record) {
		super(record);
	}

	public DravedorRecord getRecord() {
		return (DravedorRecord) getSource();
	}
}
