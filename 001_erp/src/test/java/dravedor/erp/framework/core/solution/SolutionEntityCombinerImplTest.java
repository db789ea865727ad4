package dravedor.erp.framework.core.solution;

import static org.junit.Assert.assertEquals;

import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class SolutionEntityCombinerImplTest {

	private final SolutionEntityCombiner combiner = new SolutionEntityCombinerImpl();

	private static Element parse(String xml) throws Exception {
		return DocumentHelper.parseText(xml).getRootElement();
	}

	private static String node(String name, String id, String created, String modified, String children) {
		return String.format("<%s id=\"%s\" name=\"%s\" createdLayer=\"%s\" modifiedLayer=\"%s\">%s</%s>", name, id, id, created, modified, children, name);
	}

	private static List<String> ids(List<?> elements) {
		return elements.stream().map(element -> ((Element) element).attributeValue("id")).collect(Collectors.toList());
	}

	@Test
	public void pluginTableFieldGoesAfterItsNeighbourOrBeforeTheSystemFields() throws Exception {
		Element table = parse(node("Table", "sol.T", "app", "app", "<TableFields>"
				+ node("TableField", "A", "app", "app", "") + node("TableField", "B", "app", "app", "")
				+ node("TableField", "CreatedDate", "app", "app", "") + node("TableField", "RecVersion", "app", "app", "")
				+ "</TableFields><TableIndexes/><TableFieldGroups/>"));
		combiner.combineEntity(table, parse(node("Table", "sol.T", "app", "plg", "<TableFields>"
				+ node("TableField", "A", "app", "app", "") + node("TableField", "plug.P", "plg", "plg", "")
				+ "</TableFields>")));
		combiner.combineEntity(table, parse(node("Table", "sol.T", "app", "plg", "<TableFields>"
				+ node("TableField", "plug.Q", "plg", "plg", "") + "</TableFields>")));

		assertEquals("[A, plug.P, B, plug.Q, CreatedDate, RecVersion]", ids(table.element("TableFields").elements()).toString());
		assertEquals("plg", table.attributeValue("modifiedLayer"));
	}

	@Test
	public void pluginFormItemGoesIntoItsParentAndVisibleChanges() throws Exception {
		String visible = "<Properties><Property name=\"Visible\"><Value>%s</Value></Property></Properties>";
		Element form = parse(node("Form", "sol.F", "app", "app", "<FormDataSources/><FormDesign><Properties/>"
				+ node("FormItem", "G", "app", "app", "<Properties/>" + node("FormItem", "F1", "app", "app", String.format(visible, "true"))
						+ node("FormItem", "F2", "app", "app", "<Properties/>"))
				+ "</FormDesign>"));
		combiner.combineEntity(form, parse(node("Form", "sol.F", "app", "plg", "<FormDataSources/><FormDesign><Properties/>"
				+ node("FormItem", "G", "app", "app", "<Properties/>" + node("FormItem", "F1", "app", "plg", String.format(visible, "false"))
						+ node("FormItem", "plug.N", "plg", "plg", "<Properties/>") + node("FormItem", "F2", "app", "app", "<Properties/>"))
				+ "</FormDesign>")));

		Element group = (Element) form.selectSingleNode("./FormDesign/FormItem[@id='G']");
		assertEquals("[F1, plug.N, F2]", ids(group.elements("FormItem")).toString());
		Element f1 = (Element) group.selectSingleNode("./FormItem[@id='F1']");
		assertEquals("false", GOTDom4jUtils.getPropertyValue(f1, "Visible"));
		assertEquals("plg", f1.attributeValue("modifiedLayer"));
	}

	@Test
	public void pluginDataSourceGoesAfterItsNeighbour() throws Exception {
		Element form = parse(node("Form", "sol.F", "app", "app", "<FormDataSources>" + node("FormDataSource", "DS1", "app", "app", "")
				+ "</FormDataSources><FormDesign><Properties/></FormDesign>"));
		combiner.combineEntity(form, parse(node("Form", "sol.F", "app", "plg", "<FormDataSources>" + node("FormDataSource", "DS1", "app", "app", "")
				+ node("FormDataSource", "plug.DS", "plg", "plg", "") + "</FormDataSources><FormDesign><Properties/></FormDesign>")));

		assertEquals("[DS1, plug.DS]", ids(form.element("FormDataSources").elements()).toString());
	}

	@Test
	public void pluginMenuRefMenuItemGoesInPlaceAndVisibleChanges() throws Exception {
		String visible = "<Properties><Property name=\"Visible\"><Value>%s</Value></Property></Properties>";
		Element menu = parse(node("Menu", "sol.M", "app", "app", "<Properties/>" + node("MenuSub", "S", "app", "app", "<Properties/>"
				+ node("MenuRefMenuItem", "R1", "app", "app", String.format(visible, "true")) + node("MenuRefMenuItem", "R2", "app", "app", ""))));
		combiner.combineEntity(menu, parse(node("Menu", "sol.M", "app", "plg", "<Properties/>" + node("MenuSub", "S", "app", "app", "<Properties/>"
				+ node("MenuRefMenuItem", "R1", "app", "plg", String.format(visible, "false")) + node("MenuRefMenuItem", "plug.R", "plg", "plg", "")
				+ node("MenuRefMenuItem", "R2", "app", "app", "")))));

		assertEquals("[R1, plug.R, R2]", ids(menu.element("MenuSub").elements("MenuRefMenuItem")).toString());
		assertEquals("false", GOTDom4jUtils.getPropertyValue((Element) menu.selectSingleNode(".//MenuRefMenuItem[@id='R1']"), "Visible"));
	}
}
