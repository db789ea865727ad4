package dravedor.erp.gotmodel.gotnode;

/**
 * GOT组件类型DataType实体
 */
public class GOT_DataTypeComponent extends GOT_Entity {

	/**
	 * 组件的维度项
	 */
	public static class DataTypeArrayItem {

		private String name;

		public String getName() {
			return name;
		}
	}
}
