package dravedor.erp.gotmodel.query;

import static org.junit.Assert.assertEquals;

import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class QueryWhereItemTest {

	@Test
	public void setValueMapsNullsAndCollections() {
		QueryWhereItem item = new QueryWhereItem();
		item.setValue((Object) null);
		assertEquals("#null", item.fieldValue);
		item.setValue(SysDateHelper.dateNull());
		assertEquals("#null", item.fieldValue);
		item.setValue(SysDateTimeHelper.dateTimeNull());
		assertEquals("#null", item.fieldValue);
		item.setValue(java.sql.Date.valueOf("2026-12-10"));
		assertEquals("2026-12-10", item.fieldValue);
		item.setValue(Arrays.asList("A001", 2));
		assertEquals("A001,2", item.fieldValue);
		item.setValue(Collections.emptyList());
		assertEquals("", item.fieldValue);
	}
}
