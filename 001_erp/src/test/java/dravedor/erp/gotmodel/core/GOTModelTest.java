package dravedor.erp.gotmodel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.ServerStarter;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.GenericInvoke;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInitEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInitEvent;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.imex.ImportField;
import dravedor.erp.gotmodel.imex.ImportTable;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GOTModelTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ServerStarter starter;

	private static final List<String> events = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		starter = new ServerStarter(folder.getRoot()).withModel("ent").withModel("app")
				.withClass("ent", "dravedor.erp.layers.ent.tables.Customer", "package dravedor.erp.layers.ent.tables;"
						+ "public class Customer extends dravedor.erp.gotmodel.table.DravedorRecord {"
						+ " public String code; public void init() { code = \"NEW\"; } }")
				.withClass("app", "dravedor.erp.layers.app.tables.SalesOrder", "package dravedor.erp.layers.app.tables;"
						+ "public class SalesOrder extends dravedor.erp.gotmodel.table.DravedorRecord { }")
				.withClass("app", "sol.layers.app.classes.Helper", "package sol.layers.app.classes;"
						+ "public class Helper extends dravedor.erp.gotmodel.cls.DravedorClass {"
						+ " public static Helper util() { return new Helper(); }"
						+ " @dravedor.erp.framework.core.Util public String greet(String name) { return \"hello \" + name; }"
						+ " @dravedor.erp.framework.core.Util public long twice(long value) { return value * 2; } }");
		starter.start();
		ObjectContainer.registerInstance(SolutionDefinitionManager.class, (SolutionDefinitionManager) Proxy.newProxyInstance(
				GOTModelTest.class.getClassLoader(), new Class<?>[] { SolutionDefinitionManager.class },
				(proxy, method, args) -> "getSolutions".equals(method.getName()) ? Collections.emptyList() : "sol".equals(args[0])));
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<DravedorRecordBeforeInitEvent>() {
			@Override
			public void onApplicationEvent(DravedorRecordBeforeInitEvent event) {
				events.add("before:" + code(event.getRecord()));
			}
		});
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<DravedorRecordAfterInitEvent>() {
			@Override
			public void onApplicationEvent(DravedorRecordAfterInitEvent event) {
				events.add("after:" + code(event.getRecord()));
			}
		});
	}

	private static Object code(DravedorRecord record) {
		try {
			return record.getClass().getField("code").get(record);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@AfterClass
	public static void stop() {
		starter.stop();
	}

	@Test
	public void entitiesAreFoundByIdAndByNameAndType() {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		GOT_Table customer = gotManager.getTable("T1001");
		assertSame(customer, gotManager.getEntityByName(EntityType.Table, "Customer"));
		assertSame(customer, gotManager.getEntityByName(GOT_Table.class, "Customer"));
		assertNull(gotManager.getEntity(GOT_Form.class, "T1001"));
		assertEquals(Arrays.asList("Value", "Currency"), ((GOT_Table.TableFieldComponent) customer.getTableFieldByName("Amount"))
				.getDataTypeArrayItems().stream().map(item -> item.getName()).collect(Collectors.toList()));

		GOT_Form form = gotManager.getForm("F2001");
		assertSame(form, gotManager.getEntityByName(EntityType.Form, "CustomerForm"));
		assertNotNull(form.getFormDesign().getFormItemByName("CodeField"));
		assertNull(form.getFormDesign().getFormItemByName("Missing"));
		assertNotNull(gotManager.getMenu("M4001").getMenuNodeByName("Customers"));
		assertNotNull(gotManager.getMenu("M4001").getMenuNode("MS1"));
		assertEquals(EntityType.Form, ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType("F2001"));
	}

	@Test
	public void entityRenamedByAnUpperLayerIsNotFoundByItsOldName() {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		assertSame(gotManager.getForm("F9001"), gotManager.getEntityByName(EntityType.Form, "SupplierCard"));
		assertNull(gotManager.getEntityByName(EntityType.Form, "SupplierForm"));
	}

	@Test
	public void tableClassIsEnhancedAndItsInitPublishesEvents() throws Exception {
		LayerClassLocator locator = ObjectContainer.getInstance(LayerClassLocator.class);
		Class<?> customerClass = locator.getLayerClass(LayerClassType.Table, "Customer");
		assertEquals("dravedor.erp.layers.ent.tables.Customer$Proxy", customerClass.getName());
		assertSame(customerClass, locator.getLayerClassById("T1001"));
		assertEquals("T1001", GOTHelper.getEntityId(customerClass));

		events.clear();
		((DravedorRecord) customerClass.getDeclaredConstructor().newInstance()).init();
		assertEquals(Arrays.asList("before:null", "after:NEW"), events);
	}

	@Test
	public void pluginFieldOfAnAppTableIsAPropertyOfTheEnhancedClass() throws Exception {
		Class<?> salesOrderClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table, "SalesOrder");
		Object salesOrder = salesOrderClass.getDeclaredConstructor().newInstance();
		salesOrderClass.getMethod("setPlug$Discount", BigDecimal.class).invoke(salesOrder, new BigDecimal("0.15"));
		assertEquals(new BigDecimal("0.15"), salesOrderClass.getMethod("getPlug$Discount").invoke(salesOrder));
	}

	@Test
	public void genericInvokeCallsUtilMethodAndReportsMissingEntity() {
		assertEquals("hello ERP", GenericInvoke.getClassesInvoker("sol", "Helper").obtainMethodInvoker("greet")
				.appendStringParameter("ERP").invoke());
		// 按类型名追加的基本类型参数
		assertEquals(42L, GenericInvoke.getClassesInvoker("sol", "Helper").obtainMethodInvoker("twice").appendParameter("long", 21L).invoke());
		try {
			GenericInvoke.getClassesInvoker("sol", "Missing").obtainMethodInvoker("greet").invoke();
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage().contains("sol.Missing"));
		}
	}

	@Test
	public void importTableNamesItsTableAndIdentityFields() {
		ImportField code = new ImportField("Code", true);
		ImportTable importTable = new ImportTable() {
			@Override
			@SuppressWarnings("unchecked")
			protected void init() {
				tableClass = (Class<? extends DravedorRecord>) ObjectContainer.getInstance(LayerClassLocator.class)
						.getLayerClass(LayerClassType.Table, "Customer");
				fields.add(code);
				fields.add(new ImportField("CreditLimit", false));
			}
		};
		assertEquals("Customer", importTable.getImportTableName());
		assertEquals(Collections.singletonList(code), importTable.getIdentityImportFields());
	}

	@Test
	public void destroyModelClearsIt() {
		GOTModelManager.destroyModel();
		assertNull(ObjectContainer.getInstance(GOTManager.class).getTable("T1001"));
		GOTModelManager.init();
		assertNotNull(ObjectContainer.getInstance(GOTManager.class).getTable("T1001"));
	}
}
