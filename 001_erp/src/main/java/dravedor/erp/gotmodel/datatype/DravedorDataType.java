package dravedor.erp.gotmodel.datatype;

import dravedor.erp.framework.exception.ERPException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * 系统数据类型
 */
public enum DravedorDataType {
	TypeString(1, String.class),
	TypeInteger(2, Integer.class),
	TypeInt64(3, Long.class),
	TypeDecimal(4, BigDecimal.class),
	TypeDate(5, Date.class),
	TypeTime(6, Time.class),
	TypeDateTime(7, Timestamp.class),
	TypeBlob(8, byte[].class),
	TypeClob(9, String.class),
	TypeComponent(10, null);

	private final int value;

	private final Class<?> javaType;

	DravedorDataType(int value, Class<?> javaType) {
		this.value = value;
		this.javaType = javaType;
	}

	public int getValue() {
		return value;
	}

	/**
	 * 对应的java类型，组件类型返回null
	 */
	public Class<?> getJavaType() {
		return javaType;
	}

	public static DravedorDataType getEnum(int value) {
		for (DravedorDataType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		throw new ERPException(String.format("未知的数据类型值：%d", value));
	}
}
