package dravedor.erp.gotmodel.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dravedor.erp.ServerStarter;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueryTableTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ServerStarter starter;

	@BeforeClass
	public static void start() throws Exception {
		starter = new ServerStarter(folder.getRoot()).withModel("ent").withModel("app")
				.withClass("ent", "dravedor.erp.layers.ent.datatypes.Amount", "package dravedor.erp.layers.ent.datatypes;"
						+ "public class Amount extends dravedor.erp.gotmodel.datatype.DravedorComponent {"
						+ " public String getValue() { return \"10\"; } public String getCurrency() { return \"CNY\"; } }")
				.withClassIn("Project/Solutions/sol/layerclasses", "sol.layers.app.core.Application", "package sol.layers.app.core;"
						+ "public class Application extends dravedor.erp.framework.core.solution.Solution {"
						+ " public void registerObjects() { } public void initialize() { } public void destroy() { } }");
		FileUtils.copyDirectory(new File("src/test/resources/solution/Solutions"), new File(starter.home, "Project/Solutions"));
		starter.start();
	}

	@AfterClass
	public static void stop() {
		starter.stop();
	}

	private static QueryTable customers() {
		return queryTable("T1001", "Customer", "c");
	}

	private static QueryTable queryTable(String tableId, String tableName, String aliasName) {
		QueryTable queryTable = new QueryTable();
		queryTable.tableId = tableId;
		queryTable.tableName = tableName;
		queryTable.aliasName = aliasName;
		return queryTable;
	}

	@Test
	public void itemsResolveFieldIdsAndTypes() {
		QueryTable queryTable = customers();
		QueryWhereItem where = queryTable.createWhereItem("Code");
		assertEquals("F2", where.fieldId);
		assertEquals(DravedorDataType.TypeString, where.fieldType);
		assertSame(where, queryTable.findOrCreateWhereItem("Code"));

		assertEquals(DravedorDataType.TypeDecimal, queryTable.createOrderByItem("CreditLimit").fieldType);

		QueryGroupByItem group = queryTable.createGroupByItem("Amount.Value");
		assertEquals("F4", group.fieldId);
		assertEquals(DravedorDataType.TypeString, group.fieldType);
		assertEquals("amount$value", group.aliasName);

		QueryAggregationItem sum = queryTable.createAggregationItem(QueryAggregationType.Sum, "CreditLimit");
		assertEquals("c_Aggregate_Sum_CreditLimit", sum.aliasName);
		assertEquals(DravedorDataType.TypeDecimal, sum.fieldType);
	}

	@Test
	public void componentValueGivesAWhereItemPerComponentItem() throws Exception {
		QueryTable queryTable = customers();
		GOT_Table customer = ObjectContainer.getInstance(GOTManager.class).getTable("T1001");
		queryTable.findOrCreateWhereItem((GOT_Table.TableFieldComponent) customer.getTableFieldByName("Amount"), (DravedorComponent) ClassUtils
				.getCurrentLayerClassLoader().loadClass("dravedor.erp.layers.ent.datatypes.Amount").getDeclaredConstructor().newInstance());
		assertEquals(Arrays.asList("F4", "F4"), queryTable.queryWhere.stream().map(item -> item.fieldId).collect(Collectors.toList()));
	}

	/** 层、方案及插件字段的映射名即其Hibernate映射的列名 */
	@Test
	public void mappingNamesOfLayerSolutionAndPluginFieldsAreTheirColumns() {
		assertEquals("Code", customers().createWhereItem("Code").getMappingFieldName());
		assertEquals("Code", queryTable("sol.T1", "sol.Bill", "b").createWhereItem("Code").getMappingFieldName());
		assertEquals("plug$Discount", queryTable("T1002", "SalesOrder", "s").createWhereItem("plug.Discount").getMappingFieldName());
	}

	@Test(expected = ERPException.class)
	public void unknownFieldIsRejected() {
		customers().createWhereItem("Missing");
	}

	@Test(expected = ERPException.class)
	public void subFieldOfANonComponentFieldIsRejected() {
		customers().createOrderByItem("Code.Value");
	}

	@Test
	public void joinAndCopyKeepTheTree() {
		QueryTable queryTable = customers();
		queryTable.createWhereItem("Code").expression = "now()";
		queryTable.createOrderByItem("CreditLimit").expression = "sum(CreditLimit)";
		QueryField field = new QueryField();
		field.fieldName = "Code";
		queryTable.queryFields.add(field);
		queryTable.isTempTable = true;
		QueryTable join = queryTable.joinQueryTable("Customer", QueryRelation1N.OneToMany, QueryRelationJoinMode.LeftJoin);
		QueryRelationItem relation = join.createRelationItem("Code", "Code");
		assertEquals("T1001", relation.relatedTableId);

		QueryTable copy = queryTable.copy();
		QueryTable copiedJoin = copy.findLeftJoinedQueryTable(join.aliasName);
		assertNotSame(join, copiedJoin);
		assertSame(copy, copiedJoin.findRelationParent(copy));
		assertEquals("F2", copiedJoin.queryRelations.get(0).fieldId);
		assertEquals("Code", copiedJoin.queryRelations.get(0).relatedFieldName);
		assertEquals("F2", copy.queryWhere.get(0).fieldId);
		assertEquals("now()", copy.queryWhere.get(0).expression);
		assertEquals("sum(CreditLimit)", copy.queryOrderBy.get(0).expression);
		assertEquals("Code", copy.queryFields.get(0).fieldName);
		assertTrue(copy.isTempTable);
	}
}
