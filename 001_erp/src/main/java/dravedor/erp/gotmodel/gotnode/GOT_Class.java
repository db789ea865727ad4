package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

/**
 * GOT Classes实体
 */
public class GOT_Class extends GOT_Entity {

	GOT_Class(Element element) {
		super(element);
	}
}
