package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * GOT Table实体：属性Temporary为临时表标记，字段位于TableFields/TableField
 */
public class GOT_Table extends GOT_Entity {

	private final List<TableField> tableFields = new ArrayList<>();

	/** 是否为临时表 */
	private final boolean temporary;

	GOT_Table(Element element) {
		super(element);
		this.temporary = Boolean.parseBoolean(GOTDom4jUtils.getPropertyValue(element, "Temporary"));
		for (Object field : element.element("TableFields").elements("TableField")) {
			Element fieldElement = (Element) field;
			boolean component = DravedorDataType.TypeComponent.name().equals(GOTDom4jUtils.getPropertyValue(fieldElement, "DataType"));
			tableFields.add(component ? new TableFieldComponent(fieldElement) : new TableField(fieldElement));
		}
	}

	public List<TableField> getTableFields() {
		return tableFields;
	}

	public TableField getTableFieldByName(String fieldName) {
		for (TableField tableField : tableFields) {
			if (tableField.name.equals(fieldName)) {
				return tableField;
			}
		}
		return null;
	}

	public boolean isTemporary() {
		return temporary;
	}

	/**
	 * 表字段：属性DataType的值为数据类型，其refentityid为继承的DataType实体
	 */
	public static class TableField {

		private final String id;

		private final String name;

		private final String createdLayer;

		private final DravedorDataType dravedorDataType;

		/** 字段继承的DataType实体Id */
		private final String extendsEntityId;

		TableField(Element element) {
			this.id = element.attributeValue("id");
			this.name = element.attributeValue("name");
			this.createdLayer = GOTDom4jUtils.getCreatedLayer(element);
			this.dravedorDataType = DravedorDataType.valueOf(GOTDom4jUtils.getPropertyValue(element, "DataType"));
			this.extendsEntityId = GOTDom4jUtils.getPropertyRefEntityId(element, "DataType");
		}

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
			return extendsEntityId == null ? null : ObjectContainer.getInstance(GOTManager.class).getEntity(extendsEntityId);
		}
	}

	/**
	 * 组件类型的表字段，维度项取自继承的组件DataType
	 */
	public static class TableFieldComponent extends TableField {

		TableFieldComponent(Element element) {
			super(element);
		}

		public List<GOT_DataTypeComponent.DataTypeArrayItem> getDataTypeArrayItems() {
			return ((GOT_DataTypeComponent) getExtendsEntity()).getDataTypeArrayItems();
		}
	}
}
