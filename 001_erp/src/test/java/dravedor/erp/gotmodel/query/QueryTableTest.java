package dravedor.erp.gotmodel.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import dravedor.erp.ServerStarter;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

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
		starter = new ServerStarter(folder.getRoot()).withModel("ent");
		starter.start();
	}

	@AfterClass
	public static void stop() {
		starter.stop();
	}

	private static QueryTable customers() {
		QueryTable queryTable = new QueryTable();
		queryTable.tableId = "T1001";
		queryTable.tableName = "Customer";
		queryTable.aliasName = "c";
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
		queryTable.createWhereItem("Code");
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
	}
}
