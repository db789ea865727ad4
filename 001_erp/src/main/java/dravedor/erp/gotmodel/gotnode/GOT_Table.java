package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * GOT Table实体
 */
public class GOT_Table extends GOT_Entity {

	private final List<TableField> tableFields = new ArrayList<>();

	/** 是否为临时表 */
	private boolean temporary;

	public List<TableField> getTableFields() {
		return tableFields;
	}

	public TableField getTableFieldByName(String fieldName) {
		for (TableField tableField : tableFields) {
			if (tableField.name != null && tableField.name.equals(fieldName)) {
				return tableField;
			}
		}
		return null;
	}

	public boolean isTemporary() {
		return temporary;
	}

	/**
	 * 表字段
	 */
	public static class TableField {

		private String id;

		private String name;

		private String createdLayer;

		private DravedorDataType dravedorDataType;

		/** 字段继承的实体（DataType等） */
		private GOT_Entity extendsEntity;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getCreatedLayer() {
			return createdLayer;
		}

		public DravedorDataType getDravedorDataType() {
			return dravedorDataType;
		}

		public GOT_Entity getExtendsEntity() {
			return extendsEntity;
		}
	}

	/**
	 * 组件类型的表字段
	 */
	public static class TableFieldComponent extends TableField {

		private final List<GOT_DataTypeComponent.DataTypeArrayItem> dataTypeArrayItems = new ArrayList<>();

		public List<GOT_DataTypeComponent.DataTypeArrayItem> getDataTypeArrayItems() {
			return dataTypeArrayItems;
		}
	}
}
