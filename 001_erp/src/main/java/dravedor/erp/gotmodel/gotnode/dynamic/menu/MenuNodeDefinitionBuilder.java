/*
 * Builds a menu node definition to inject into an existing menu at run time, then hands it to the
 * menu registry. The constructor checks the target menu and the node name, walks the call stack to
 * find the solution doing the injection, derives a node id from that solution and the name, and
 * creates the concrete definition by reflection from the subclass's type argument. Chained setters
 * then fill in that one shared definition before register() submits it.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPlugin;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Menu;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;
import dravedor.erp.gotmodel.gotnode.dynamic.MenuRegistry;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 抽象菜单项构造器<br>
 * 
 * @description 定义构建基本类型菜单项时必备属性的设定方法
 * 
 * @param <T>
 *            BaseMenuNodeDefinition的子类，菜单项定义类
 * 
 * @param <R>
 *            MenuNodeDefinitionBuilder的子类，菜单项项定义构造类
 * 
 */
abstract class MenuNodeDefinitionBuilder<T extends BaseMenuNodeDefinition, R> {

	private static final Logger log = Logger.getLogger(MenuNodeDefinitionBuilder.class);

	protected String menuId;
	/**
	 * Created once in the constructor and changed in place by every setter; register() submits
	 * this same instance.
	 */
	protected T menuNodeDefinition;

	/**
	 * Fails fast with NullPointerException for a blank id or name, and with
	 * IllegalArgumentException for an unknown menu, a menu whose creating layer does not have
	 * level 4, or a name already used by a node of that menu.
	 */
	@SuppressWarnings("unchecked")
	protected MenuNodeDefinitionBuilder(String menuId, String menuNodeName) {

		if (StringUtils.isBlank(menuId)) {
			throw new NullPointerException("MenuId不允许为空");
		}

		GOT_Menu menuEntity = ObjectContainer.getInstance(GOTManager.class).getMenu(menuId);
		if (menuEntity == null) {
			throw new IllegalArgumentException(String.format("无效的MenuId：%s", menuId));
		}

		if (ObjectContainer.getInstance(LayerDefinationManager.class).getLayerLevel(menuEntity.getCreatedLayer()) != 4) {
			throw new IllegalArgumentException(String.format("目标Menu【%s】非%s层实体，不允许动态注入菜单项", menuId, "app"));
		}

		if (StringUtils.isBlank(menuNodeName)) {
			throw new NullPointerException("MenuNode名称不允许为空");
		}

		GOT_Menu.MenuNode menuNode = menuEntity.getMenuNodeByName(menuNodeName);
		if (menuNode != null) {
			throw new IllegalArgumentException(String.format("无效的菜单项名称%s，Menu【%s】已存在重复名称的菜单项", menuNodeName, menuId));
		}

		// 沿调用栈查找发起注入的应用插件或应用类，确定所属的应用名称
		String solutionName = null;
		// Walks frames from the innermost outward and stops at the first class that is either a
		// SolutionPlugin loaded under the plg layer or a Solution loaded under the app layer; if
		// no frame matches, the check after the loop rejects the call.
		for (StackTraceElement stackTraceElement : new Exception().getStackTrace()) {
			// Keeps only frames whose class name ends with the source file's base name, so nested
			// and anonymous classes, whose names contain $, are skipped.
			if (stackTraceElement.getClassName().endsWith("." + FilenameUtils.getBaseName(stackTraceElement.getFileName()))) {
				try {
					Class<?> clazz = ClassUtils.loadClass(stackTraceElement.getClassName());
					if (SolutionPlugin.class.isAssignableFrom(clazz) && clazz.getClassLoader() instanceof LayerAppClassLoader) {
						LayerAppClassLoader appClassLoader = (LayerAppClassLoader) clazz.getClassLoader();
						if (appClassLoader.getParent() instanceof LayerClassLoader) {
							LayerClassLoader layerClassLoader = (LayerClassLoader) appClassLoader.getParent();
							if ("plg".equals(layerClassLoader.getLayerName())) {
								String solutionPluginName = appClassLoader.getAppName();
								SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
								solutionName = solutionPluginDefinition.getSolutionName();
								break;
							}
						}
					} else if (Solution.class.isAssignableFrom(clazz) && clazz.getClassLoader() instanceof LayerAppClassLoader) {
						LayerAppClassLoader appClassLoader = (LayerAppClassLoader) clazz.getClassLoader();
						if (appClassLoader.getParent() instanceof LayerClassLoader) {
							LayerClassLoader layerClassLoader = (LayerClassLoader) appClassLoader.getParent();
							if ("app".equals(layerClassLoader.getLayerName())) {
								solutionName = appClassLoader.getAppName();
								break;
							}
						}
					}
				} catch (ClassNotFoundException e) {
					// A class that cannot be loaded is logged at debug level and the walk goes on
					// to the next frame.
					log.debug(String.format("加载%s类错误", stackTraceElement.getClassName()), e);
				}

			}
		}

		if (solutionName == null) {
			throw new ERPException(ERPExceptionType.ERROR, "菜单项注入时机错误，仅支持应用插件初始化时进行注入");
		}

		// The concrete builder must extend this class directly with a concrete T, or the casts
		// fail; T must declare a constructor taking menu id, node id and node name, in that order.
		Type type = getClass().getGenericSuperclass();
		Class<T> clazz = (Class<T>) ((ParameterizedType) type).getActualTypeArguments()[0];
		try {
			Constructor<T> constructor = clazz.getDeclaredConstructor(String.class, String.class, String.class);

			// 菜单项Id由应用名称与菜单项名称的摘要生成
			String digestHex = DigestUtils.sha512Hex(String.format("%s:%s", solutionName, menuNodeName));
			String menuNodeId = new StringBuilder("5").append(Math.abs(digestHex.hashCode())).toString();
			menuNodeDefinition = constructor.newInstance(menuId, menuNodeId, menuNodeName);
			menuNodeDefinition.setSolutionName(solutionName);
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("构造%s类型MenuNodeDefinition实例错误", clazz.getSimpleName()), e);
		}

		this.menuId = menuId;
	}

	/**
	 * 设定菜单项标题
	 * 
	 * @param labelText
	 * @return
	 */
	public R setLabel(String labelText) {
		// Goes through setProperty, so a node type without a Label property throws
		// NullPointerException.
		return setProperty("Label", labelText);
	}

	/**
	 * 设定菜单项的层次位置
	 * 
	 * @param parentMenuNodeId
	 *            父级菜单项Id
	 * @param prevSiblingMenuNodeId
	 *            上一个同级菜单项Id
	 * @return
	 */
	public R setLocation(String parentMenuNodeId, String prevSiblingMenuNodeId) {
		menuNodeDefinition.setParentMenuNodeId(parentMenuNodeId);
		menuNodeDefinition.setPrevSiblingMenuNodeId(prevSiblingMenuNodeId);
		return (R) this;
	}

	/**
	 * Looks up the named property on the definition and sets its value; the unchecked cast to R
	 * relies on the subclass passing its own type as R.
	 */
	protected R setProperty(String name, String value) {
		GOTProperty labelProperty = menuNodeDefinition.getProperty(name);
		Objects.requireNonNull(labelProperty, String.format("%s类型MenuNode不存在%s属性", menuNodeDefinition.getMenuNodeType().name(), name));
		labelProperty.setValue(value);
		return (R) this;
	}

	/**
	 * 设定替换的菜单项（非目标菜单）
	 * 
	 * @param menuRefMenuItemId
	 * @return
	 */
	public R setReplaceTo(String menuRefMenuItemId) {
		// Only an existing node of the target menu is accepted; an unknown id just logs a warning
		// and leaves any earlier replacement setting as it was.
		GOT_Menu menu = ObjectContainer.getInstance(GOTManager.class).getMenu(menuId);
		GOT_Menu.MenuNode menuNode = menu.getMenuNode(menuRefMenuItemId);
		if (menuNode != null) {
			menuNodeDefinition.setReplaceTo(menuRefMenuItemId);
		} else {
			log.warn(String.format("Menu【id=%s】替换菜单项MenuRefMenuItem【id=%s】不存在", menuId, menuRefMenuItemId));
		}
		return (R) this;
	}

	/**
	 * 获取菜单项的ID
	 * 
	 * @return
	 */
	public String getMenuNodeId() {
		return menuNodeDefinition.getId();
	}

	/**
	 * 获取菜单项定义对象
	 * 
	 * @return
	 */
	public T getDefinition() {
		return menuNodeDefinition;
	}

	/**
	 * 提交并注册当前菜单项定义。
	 */
	public void register() {
		// Submits the definition, as the setters left it, to the MenuRegistry taken from the
		// container.
		ObjectContainer.getInstance(MenuRegistry.class).register(menuNodeDefinition);
	}

}
