package dravedor.erp.gotmodel.table;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;

/**
 * 表记录的基类，子类提供无参构造函数与字段的getter/setter
 */
public abstract class DravedorRecord {

	public void init() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public void insert() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public void update() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public void delete() {
		throw new UnsupportedOperationException("尚未实现");
	}

	/**
	 * 字段名到字段值的映射
	 */
	public Map<String, Object> castToMap() {
		throw new UnsupportedOperationException("尚未实现");
	}

	protected String doFormat_String(String fieldName, String value) {
		return value;
	}

	protected BigDecimal doFormat_Decimal(String fieldName, BigDecimal value) {
		return value;
	}

	protected Date doFormat_Date(Date value) {
		return value;
	}

	protected Time doFormat_Time(Time value) {
		return value;
	}

	protected Timestamp doFormat_DateTime(Timestamp value) {
		return value;
	}

	protected byte[] doFormat_Blob(byte[] value) {
		return value;
	}

	protected String doFormat_Clob(String value) {
		return value;
	}
}
