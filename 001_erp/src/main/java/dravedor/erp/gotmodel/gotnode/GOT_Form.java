package dravedor.erp.gotmodel.gotnode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dom4j.Element;

/**
 * GOT Form实体，设计位于FormDesign，其下为嵌套的FormItem
 */
public class GOT_Form extends GOT_Entity {

	private final FormDesign formDesign;

	GOT_Form(Element element) {
		super(element);
		this.formDesign = new FormDesign(element.element("FormDesign"));
	}

	public FormDesign getFormDesign() {
		return formDesign;
	}

	/**
	 * Form设计
	 */
	public static class FormDesign {

		/** 设计中所有层级的FormItem */
		private final List<FormItem> formItems = new CopyOnWriteArrayList<>();

		FormDesign(Element element) {
			for (Object formItem : element.selectNodes(".//FormItem")) {
				formItems.add(new FormItem(((Element) formItem).attributeValue("name")));
			}
		}

		/**
		 * 加入动态注入的FormItem
		 */
		void addFormItem(String formItemName) {
			formItems.add(new FormItem(formItemName));
		}

		public FormItem getFormItemByName(String formItemName) {
			for (FormItem formItem : formItems) {
				if (formItem.name.equals(formItemName)) {
					return formItem;
				}
			}
			return null;
		}

		/**
		 * Form设计中的FormItem
		 */
		public static class FormItem {

			private final String name;

			FormItem(String name) {
				this.name = name;
			}
		}
	}
}
