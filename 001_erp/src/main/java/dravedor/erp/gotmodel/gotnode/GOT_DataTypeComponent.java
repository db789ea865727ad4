package dravedor.erp.gotmodel.gotnode;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * GOT组件类型DataType实体，其维度项位于DataTypeArrayItems/DataTypeArrayItem
 */
public class GOT_DataTypeComponent extends GOT_Entity {

	private final List<DataTypeArrayItem> dataTypeArrayItems = new ArrayList<>();

	GOT_DataTypeComponent(Element element) {
		super(element);
		for (Object item : element.element("DataTypeArrayItems").elements("DataTypeArrayItem")) {
			dataTypeArrayItems.add(new DataTypeArrayItem(((Element) item).attributeValue("name")));
		}
	}

	List<DataTypeArrayItem> getDataTypeArrayItems() {
		return dataTypeArrayItems;
	}

	/**
	 * 组件的维度项
	 */
	public static class DataTypeArrayItem {

		private final String name;

		DataTypeArrayItem(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
