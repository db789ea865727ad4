package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.util.ReflectUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表记录的基类，子类提供无参构造函数与字段的getter/setter；系统字段RecId为记录标识，RecVersion为记录版本。
 * 记录通过当前账套的DAO存取
 */
public abstract class DravedorRecord {

	private Long recId;

	private Integer recVersion;

	public Long getRecId() {
		return recId;
	}

	public void setRecId(Long recId) {
		this.recId = recId;
	}

	public Integer getRecVersion() {
		return recVersion;
	}

	public void setRecVersion(Integer recVersion) {
		this.recVersion = recVersion;
	}

	/**
	 * 初始化记录，子类重写以设置字段的初始值
	 */
	public void init() {
	}

	public void insert() {
		DataAreaHelper.getInstance(DAO.class).insert(this);
	}

	public void update() {
		DataAreaHelper.getInstance(DAO.class).update(this);
	}

	public void delete() {
		DataAreaHelper.getInstance(DAO.class).delete(this);
	}

	/**
	 * 字段名到字段值的映射，包含表中有getter的字段
	 */
	public Map<String, Object> castToMap() {
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getTable(GOTHelper.getEntityId(getClass()));
		Map<String, Object> values = new LinkedHashMap<>();
		for (GOT_Table.TableField field : table.getTableFields()) {
			Method getter = ReflectUtils.getRecordGetterMethod(this, field.getName());
			if (getter != null) {
				values.put(field.getName(), ReflectUtils.invokeMethod(getter, this));
			}
		}
		return values;
	}

	/**
	 * 字段的映射名：带命名空间的字段名ns.Name映射为ns$Name（命名空间中的"."替换为"_"）
	 */
	public static String getMappingFieldName(String fieldName) {
		if (!fieldName.contains(".")) {
			return fieldName;
		}
		String namespace = fieldName.substring(0, fieldName.lastIndexOf("."));
		return namespace.replace(".", "_") + "$" + fieldName.substring(fieldName.lastIndexOf(".") + 1);
	}

	protected String doFormat_String(String fieldName, String value) {
		return value == null ? "" : value;
	}

	protected BigDecimal doFormat_Decimal(String fieldName, BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	protected Date doFormat_Date(Date value) {
		return value == null || SysDateHelper.dateNull().equals(value) ? SysDateHelper.dateNull() : value;
	}

	protected Time doFormat_Time(Time value) {
		return value == null || SysTimeHelper.timeNull().equals(value) ? SysTimeHelper.timeNull() : value;
	}

	protected Timestamp doFormat_DateTime(Timestamp value) {
		return value == null || SysDateTimeHelper.dateTimeNull().equals(value) ? SysDateTimeHelper.dateTimeNull() : value;
	}

	protected byte[] doFormat_Blob(byte[] value) {
		return value == null ? new byte[0] : value;
	}

	protected String doFormat_Clob(String value) {
		return value == null ? "" : value;
	}
}
