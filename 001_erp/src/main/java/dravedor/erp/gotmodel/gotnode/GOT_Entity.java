package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Element;

/**
 * GOT实体，由实体XML的根元素构造；没有专门类的实体类型（MenuItem、Report等）直接使用本类
 */
public class GOT_Entity {

	private final String id;

	private final String name;

	/** 创建层 */
	private final String createdLayer;

	/** 最后修改层 */
	private final String modifiedLayer;

	GOT_Entity(Element element) {
		this.id = element.attributeValue("id");
		this.name = element.attributeValue("name");
		this.createdLayer = element.attributeValue("createdLayer");
		this.modifiedLayer = element.attributeValue("modifiedLayer");
	}

	/**
	 * 由实体XML的根元素创建对应类型的GOT实体
	 */
	public static GOT_Entity create(Element element) {
		switch (EntityType.valueOf(element.getName())) {
		case Table:
			return new GOT_Table(element);
		case Form:
			return new GOT_Form(element);
		case Menu:
			return new GOT_Menu(element);
		case Class:
			return new GOT_Class(element);
		case DataType:
			return element.element("DataTypeArrayItems") != null ? new GOT_DataTypeComponent(element) : new GOT_Entity(element);
		default:
			return new GOT_Entity(element);
		}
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

	public String getModifiedLayer() {
		return modifiedLayer;
	}
}
