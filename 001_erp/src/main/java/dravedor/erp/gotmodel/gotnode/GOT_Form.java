package dravedor.erp.gotmodel.gotnode;

import java.util.ArrayList;
import java.util.List;

/**
 * GOT Form实体
 */
public class GOT_Form extends GOT_Entity {

	private final FormDesign formDesign = new FormDesign();

	public FormDesign getFormDesign() {
		return formDesign;
	}

	/**
	 * Form设计
	 */
	public static class FormDesign {

		private final List<FormItem> formItems = new ArrayList<>();

		public FormItem getFormItemByName(String formItemName) {
			for (FormItem formItem : formItems) {
				if (formItem.name != null && formItem.name.equals(formItemName)) {
					return formItem;
				}
			}
			return null;
		}

		/**
		 * Form设计中的FormItem
		 */
		public static class FormItem {

			private String name;
		}
	}
}
