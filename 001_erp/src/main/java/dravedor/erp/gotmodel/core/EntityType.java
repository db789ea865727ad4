package dravedor.erp.gotmodel.core;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * GOT实体类型，常量名与实体XML根元素名一致
 */
public enum EntityType {
	Class, DataType, Table, Form, Report, Menu, MenuItem;

	public static Stream<EntityType> stream() {
		return Arrays.stream(values());
	}
}
