package dravedor.erp.gotmodel.gotnode.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.ServerStarter;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Menu;
import dravedor.erp.gotmodel.gotnode.dynamic.form.BaseFormItemDefinition;
import dravedor.erp.gotmodel.gotnode.dynamic.form.ButtonDefinitionBuilder;
import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuItemDefinitionBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DynamicItemTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ServerStarter starter;

	/** 插件初始化时注入的按钮定义与菜单项Id */
	public static BaseFormItemDefinition button;

	public static String menuNodeId;

	/** 按钮方法的调用 */
	public static final List<String> pressed = new ArrayList<>();

	private static final String SOL = "Project/Solutions/sol/layerclasses";

	@BeforeClass
	public static void start() throws Exception {
		starter = new ServerStarter(folder.getRoot());
		FileUtils.copyDirectory(new File("src/test/resources/solution"), new File(starter.home, "Project"));
		new File(starter.home, "Project/Plugins/sol/plug/binary/lib").mkdirs();
		new File(starter.home, "Project/Plugins/sol/plug/model/resource").mkdirs();
		starter.withClassIn(SOL, "sol.layers.app.core.Application", "package sol.layers.app.core;"
				+ "public class Application extends dravedor.erp.framework.core.solution.Solution {"
				+ " public void registerObjects() { } public void initialize() { } public void destroy() { } }")
				.withClassIn(SOL, "sol.layers.app.forms.Order.Form_Order", "package sol.layers.app.forms.Order;"
						+ "public class Form_Order extends dravedor.erp.gotmodel.form.DravedorForm { }")
				.withClassIn(SOL, "sol.layers.app.classes.base.BaseHelper", "package sol.layers.app.classes.base;"
						+ "public class BaseHelper extends dravedor.erp.gotmodel.cls.DravedorClass { public static Object util() throws Exception {"
						+ " return Class.forName(\"sol.layers.app.classes.Helper\").getDeclaredConstructor().newInstance(); } }")
				.withClassIn(SOL, "sol.layers.app.classes.Helper", "package sol.layers.app.classes; import dravedor.erp.gotmodel.form.remote.*;"
						+ "public class Helper extends sol.layers.app.classes.base.BaseHelper { @dravedor.erp.framework.core.Util"
						+ " public CommandResult buttonOK_PlugButton(CommandArg arg) {"
						+ " dravedor.erp.gotmodel.gotnode.dynamic.DynamicItemTest.pressed.add(\"PlugButton\"); return new CommandResult(); } }")
				.withClassIn("Project/Plugins/sol/plug/binary/classes", "plug.layers.plg.core.ApplicationPlugin", "package plug.layers.plg.core;"
						+ "import dravedor.erp.gotmodel.gotnode.dynamic.DynamicItemTest; import dravedor.erp.gotmodel.gotnode.dynamic.form.*;"
						+ "import dravedor.erp.gotmodel.gotnode.dynamic.menu.*;"
						+ "public class ApplicationPlugin extends dravedor.erp.framework.core.plugin.SolutionPlugin {"
						+ " public void registerObjects() { } public void destroy() { }"
						+ " public void initialize() { try { ClassLoader loader = getClass().getClassLoader();"
						+ "  ButtonDefinitionBuilder button = new ButtonDefinitionBuilder((Class) Class.forName(\"sol.layers.app.forms.Order.Form_Order\", true, loader), \"PlugButton\");"
						+ "  button.setLabel(\"插件按钮\").addFormItemMethod(Class.forName(\"sol.layers.app.classes.Helper\", true, loader),"
						+ "   \"buttonOK_PlugButton\", dravedor.erp.gotmodel.form.remote.CommandArg.class).register();"
						+ "  DynamicItemTest.button = button.getDefinition();"
						+ "  MenuItemDefinitionBuilder item = new MenuItemDefinitionBuilder(\"sol.M1\", \"PlugItem\").setLabel(\"插件菜单项\");"
						+ "  item.register(); DynamicItemTest.menuNodeId = item.getMenuNodeId();"
						+ " } catch (ClassNotFoundException e) { throw new IllegalStateException(e); } } }");
		starter.start();
	}

	@AfterClass
	public static void stop() {
		starter.stop();
	}

	@Test
	public void pluginInjectsAButtonIntoTheFormAndAnItemIntoTheMenu() {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		assertNotNull(gotManager.getForm("sol.FM1").getFormDesign().getFormItemByName("PlugButton"));
		GOT_Menu menu = gotManager.getMenu("sol.M1");
		assertNotNull(menu.getMenuNode(menuNodeId));
		assertNotNull(menu.getMenuNodeByName("PlugItem"));

		assertTrue(button.getFormItemMethods().get(0).invoke(new CommandArg()) instanceof CommandResult);
		assertEquals(Collections.singletonList("PlugButton"), pressed);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void duplicateNameOrInjectionOutsideAnInitialisationIsRefused() throws Exception {
		Class<? extends DravedorForm> form = (Class<? extends DravedorForm>) ClassUtils.loadClass("sol.layers.app.forms.Order.Form_Order");
		try {
			new ButtonDefinitionBuilder(form, "PlugButton");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("已存在重复名称的FormItem"));
		}
		try {
			new ButtonDefinitionBuilder(form, "OtherButton");
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage().contains("FormItem注入时机错误"));
		}
		try {
			new MenuItemDefinitionBuilder("sol.M1", "OtherItem");
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage().contains("菜单项注入时机错误"));
		}
	}
}
