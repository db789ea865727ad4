/*
 * Builds, step by step, the definition of a form item that is injected at runtime into an existing
 * form. The constructor checks the target form and the item name. It then finds the injecting
 * solution from the call stack and creates the concrete definition type named by the subclass's
 * first type argument. Callers then chain setLabel, setLocation, setProperty and
 * addFormItemMethod. Each of these changes the one held definition and returns the builder cast to
 * R. Finally, register hands the definition to FormItemRegistry.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.Util;
import dravedor.erp.framework.core.plugin.SolutionPlugin;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.cls.DravedorClass;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.gotnode.FormItemType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Class;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.dynamic.FormItemRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Description: 通用抽象FormItemDefinition构造类
 * </p>
 */
abstract class FormItemDefinitionBuilder<T extends BaseFormItemDefinition, R> {
	private final static Logger log = Logger.getLogger(FormItemDefinitionBuilder.class);

	/**
	 * Static, so every builder of every subclass draws its item ids from this one generator.
	 */
	private static FormItemIdGenerator formItemIdGenerator = FormItemIdGenerator.getDefault();
	protected final Class<? extends DravedorForm> formClass;
	/**
	 * Created once in the constructor and never replaced; every setter below mutates this same
	 * object.
	 */
	protected T formItemDefinition;

	protected FormItemDefinitionBuilder(Class<? extends DravedorForm> formClass, String formItemName) {
		this.formClass = formClass;

		// 验证formClass合法性
		String formId = GOTHelper.getEntityId(formClass);
		// A blank id fails fast with NullPointerException before any form lookup happens.
		if (StringUtils.isBlank(formId)) {
			throw new NullPointerException("FormId不允许为空");
		}
		GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		if (formEntity == null) {
			throw new IllegalArgumentException(String.format("无效的FormId：%s", formId));
		}
		// 仅允许app层及其下层的Form
		if (ObjectContainer.getInstance(LayerDefinationManager.class)
				.getLayerLevel(formEntity.getCreatedLayer()) > 4) {
			// Reached when LayerDefinationManager reports a level above 4 for the layer in which
			// the form was created.
			throw new IllegalArgumentException(String.format("目标Form【%s】非%s层下层（含%s层）实体，不允许动态注入FormItem",
					formId, "app", "app"));
		}
		if (StringUtils.isBlank(formItemName)) {
			throw new NullPointerException("FormItem名称不允许为空");
		}
		GOT_Form.FormDesign.FormItem formItem = formEntity.getFormDesign().getFormItemByName(formItemName);
		// Item names must be unique within the form design, so an existing item with this name
		// rejects the build.
		if (formItem != null) {
			throw new IllegalArgumentException(String.format("无效的Formitem名称%s，Form【%s】已存在重复名称的FormItem", formItemName, formId));
		}

		// 获取配置/加载插件的应用上下文
		String solutionName = null;
		// Scans this constructor's call stack from the innermost frame outward for the first
		// SolutionPlugin or Solution class that is doing the injection; the first match wins.
		StackTraceElement[] invokerStackTrace = new Exception().getStackTrace();
		for (StackTraceElement stackTraceElement : invokerStackTrace) {
			// Only frames whose class name ends with a dot plus the source file's base name are
			// checked; for example, a.b.MyPlugin from MyPlugin.java passes, while a.b.MyPlugin$1
			// does not, so nested and anonymous classes are skipped.
			if (!stackTraceElement.getClassName().endsWith("." + FilenameUtils.getBaseName(stackTraceElement.getFileName()))) {
				continue;
			}
			try {
				Class<?> clazz = ClassUtils.loadClass(stackTraceElement.getClassName());
				// A plugin class counts only if an app class loader whose parent is the plg layer
				// loader loaded it; its solution is then read from the plugin's definition.
				if (SolutionPlugin.class.isAssignableFrom(clazz)
						&& clazz.getClassLoader() instanceof LayerAppClassLoader) {
					LayerAppClassLoader appClassLoader = (LayerAppClassLoader) clazz.getClassLoader();
					if (appClassLoader.getParent() instanceof LayerClassLoader) {
						LayerClassLoader layerClassLoader = (LayerClassLoader) appClassLoader.getParent();
						if ("plg".equals(layerClassLoader.getLayerName())) {
							String solutionPluginName = appClassLoader.getAppName();
							SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
									.getInstance(SolutionPluginDefinitionManager.class)
									.getSolutionPlugin(solutionPluginName);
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
				// A class that cannot be loaded is only logged at debug level, and the scan moves
				// on to the next frame.
				log.debug(String.format("加载%s类错误", stackTraceElement.getClassName()), e);
			}
		}
		// No qualifying frame means the builder was not created from plugin or solution code, so
		// construction fails.
		if (solutionName == null) {
			throw new ERPException(ERPExceptionType.ERROR, "FormItem注入时机错误，仅支持应用插件初始化时进行注入");
		}

		@SuppressWarnings("unchecked")
		Class<T> clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		try {
			// T must declare a constructor taking the form id, the item id and the item name, in
			// that order, to match the arguments passed below.
			Constructor<T> constructor = clazz.getDeclaredConstructor(String.class, String.class, String.class);
			// The item id is requested only after every check above has passed and T's constructor
			// has been found.
			String formItemId = formItemIdGenerator.nextFormItemId(formId);
			formItemDefinition = constructor.newInstance(formId, formItemId, formItemName);
			formItemDefinition.setSolutionName(solutionName);
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			// Any reflective failure, including an exception thrown by T's constructor, is wrapped
			// in an ERPException that names T.
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("构造%s类型FormItemDefinition实例错误", clazz.getSimpleName()), e);
		}
	}

	/**
	 * FormItem：设置标题
	 * 
	 * @param labelText
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public R setLabel(String labelText) {
		// Goes through setProperty, so the item type must define a Label property or a
		// NullPointerException is thrown.
		return (R) setProperty("Label", labelText);
	}

	/**
	 * 设置FormItem位置
	 * 
	 * @param parentFormItemId
	 *            父FormItemId
	 * @param prevSiblingFormItemId
	 *            已存在的前一个FormItem id
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public R setLocation(String parentFormItemId, String prevSiblingFormItemId) {
		// Both ids are stored on the definition as passed, and nothing in this method checks them.
		formItemDefinition.setParentFormItemId(parentFormItemId);
		formItemDefinition.setPrevSiblingFormItemId(prevSiblingFormItemId);
		return (R) this;
	}

	/**
	 * 设置FormItem已定义属性的值
	 * 
	 * @param name
	 *            属性名称
	 * @param value
	 *            属性值
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected R setProperty(String name, String value) {
		// Only properties the definition already declares can be set; a missing name throws
		// NullPointerException naming the item type and the property.
		GOTProperty labelProperty = formItemDefinition.getProperty(name);
		Objects.requireNonNull(labelProperty,
				String.format("%s类型FormItem不存在%s属性", formItemDefinition.getFormItemType().name(), name));
		labelProperty.setValue(value);
		return (R) this;
	}

	/**
	 * 设置FormItem方法：基于FormItem特定方法签名的动态绑定
	 * 
	 * @param clazz
	 *            目标class
	 * @param methodName
	 *            目标方法声明名称
	 * @param parameterTypes
	 *            目标方法声明签名参数类型定义
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public R addFormItemMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
		// The class must resolve to a GOT_Class entity before any method lookup takes place.
		String classEntityId = GOTHelper.getEntityId(clazz);
		GOT_Class classEntity = ObjectContainer.getInstance(GOTManager.class).getClass(classEntityId);
		Objects.requireNonNull(classEntity, String.format("无效的ClassEnttiyId：%s", classEntityId));

		Method method = null;

		// 沿父类查找方法，查找到DravedorClass为止
		while (clazz != null && clazz != DravedorClass.class) {
			try {
				method = clazz.getDeclaredMethod(methodName, parameterTypes);
				break;
			} catch (NoSuchMethodException | SecurityException e) {
				clazz = clazz.getSuperclass();
			}
		}
		if (method == null) {
			StringBuilder methodSignature = new StringBuilder(methodName)
					.append("(");
			if (parameterTypes != null && parameterTypes.length > 0) {
				Arrays.stream(parameterTypes).forEach(type -> {
					methodSignature.append(type.getName());
					methodSignature.append(",");
				});
				// Drops the trailing comma before the closing parenthesis, so run(a.B,c.D, becomes
				// run(a.B,c.D and then run(a.B,c.D).
				methodSignature.replace(methodSignature.length() - 1, methodSignature.length(), "");
			}
			methodSignature.append(")");

			throw new ERPException(ERPExceptionType.ERROR,
					String.format("Class【%s】实体节点不存在符合方法签名的方法", methodSignature.toString()));
		}

		// The same-solution check runs only when both the form and the class are solution
		// entities; getFormItemId returns the form id here.
		if (ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityId(getFormItemId())
				&& ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityId(classEntity.getId())) {
			GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(getFormItemId());
			if (!"app".equals(formEntity.getCreatedLayer())) {
				// 仅支持app层Form
				throw new ERPException("此场景功能暂不支持");
			}
			// The solution name is the form id up to its last dot; for example, sales.OrderForm
			// gives sales.
			String solutionName = formEntity.getId().substring(0, formEntity.getId().lastIndexOf("."));
			// A plg-layer class belongs to the solution of its plugin, which is found from the
			// class id prefix; any other class must share the form's id prefix directly.
			if ("plg".equals(classEntity.getCreatedLayer())) {
				String solutionPluginName = classEntity.getId().substring(0, classEntity.getId().lastIndexOf("."));
				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class)
						.getSolutionPlugin(solutionPluginName);
				if (!solutionPluginDefinition.getSolutionName().equals(solutionName)) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("Classes实体【%s】与注入Form实体【%s】不属于同一应用，不允许注入",
									classEntity.getId(), formEntity.getId()));
				}
			} else {
				if (!solutionName
						.equals(classEntity.getId().substring(0, classEntity.getId().lastIndexOf(".")))) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("Classes实体【%s】与注入Form实体【%s】不属于同一应用，不允许注入",
									classEntity.getId(), formEntity.getId()));
				}
			}
		}

		// 校验方法签名
		if (!Modifier.isPublic(method.getModifiers())) {
			// Only public methods carrying the @Util annotation are accepted.
			throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】非public修饰",
					classEntityId, methodName));
		}
		if (!method.isAnnotationPresent(Util.class)) {
			throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】非@Util修饰",
					classEntityId, methodName));
		}
		// buttonOK方法仅适用于Button，且方法名后缀需与Button名称一致
		if (method.getName().startsWith("buttonOK_")) {
			// A buttonOK_ method may be bound only to a Button item.
			if (formItemDefinition.getFormItemType() != FormItemType.Button) {
				throw new IllegalArgumentException(String.format(
						"FormItem方法注入错误：Class【%s】方法【%s】与注入FormItem【%s %s】类型不匹配", classEntityId,
						methodName, formItemDefinition.getFormItemType().name(), formItemDefinition.getName()));
			}
			// 9 is the length of buttonOK_, so buttonOK_Save yields Save, which must equal the
			// item name.
			String buttonOKMethodButtonName = method.getName().substring(9);
			if (!formItemDefinition.getName().equals(buttonOKMethodButtonName)) {
				throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】与注入Button【%s】不匹配",
						classEntityId, methodName, formItemDefinition.getName()));
			}
			// Checks the parameterTypes argument passed in, requiring exactly one CommandArg
			// parameter and a CommandResult return type.
			if (parameterTypes == null || parameterTypes.length != 1 || parameterTypes[0] != CommandArg.class
					|| method.getReturnType() != CommandResult.class) {
				throw new IllegalArgumentException(String.format(
						"FormItem方法注入错误：Class【%s】方法【%s】不符合buttonOK方法签名：CommandResult buttonOK_xxx(CommandArg)",
						classEntityId, methodName));
			}
		} else if (method.getName().startsWith("dialogOK_") || method.getName().startsWith("dialogCancel_")) {
			// dialogOK_ and dialogCancel_ methods need the same signature but may bind to any item
			// type, with any name suffix.
			if (parameterTypes == null || parameterTypes.length != 1 || parameterTypes[0] != CommandArg.class
					|| method.getReturnType() != CommandResult.class) {
				throw new IllegalArgumentException(
						String.format("FormItem方法注入错误：Class【%s】方法【%s】不符合dialog方法签名",
								classEntityId, methodName));
			}
		} else {
			// Any other method name prefix is rejected, so only the three supported prefixes can
			// reach registration.
			throw new IllegalArgumentException(String.format(
					"FormItem方法注入错误：Class【%s】方法【%s】方法签名不支持，仅支持buttonOK、dialogOK、dialogCancel方法签名",
					classEntityId, methodName));
		}

		// 方法重复注册校验
		for (FormItemMethod formItemMethod : formItemDefinition.getFormItemMethods()) {
			// A duplicate has the same class id, method name and parameter count, with identical
			// types at each position; an entry where either parameter array is null is never
			// treated as a duplicate.
			if (formItemMethod.getClassEntityId().equals(classEntityId)
					&& formItemMethod.getMethodName().equals(methodName) && formItemMethod.getParameterTypes() != null
					&& parameterTypes != null && formItemMethod.getParameterTypes().length == parameterTypes.length) {
				boolean equal = true;
				for (int i = 0; i < parameterTypes.length; i++) {
					if (formItemMethod.getParameterTypes()[i] != parameterTypes[i]) {
						equal = false;
						break;
					}
				}
				if (equal) {
					throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】重复注册",
							classEntityId, methodName));
				}
			}
		}
		// Only the class id, the method name and the parameter types are stored; FormItemMethod
		// looks the Method up again when it is used.
		formItemDefinition.addFormItemMethod(new FormItemMethod(classEntityId, methodName, parameterTypes));

		return (R) this;
	}

	/**
	 * 获取FormItem所属的Form ID
	 * 
	 * @return
	 */
	public String getFormItemId() {
		// Returns the form id of the definition, not the generated item id.
		return formItemDefinition.getFormId();
	}

	/**
	 * 获取finished的FormItem定义
	 * 
	 * @return
	 */
	public T getDefinition() {
		return this.formItemDefinition;
	}

	/**
	 * 注册实体
	 */
	public void register() {
		// Hands the held definition, in whatever state the setters left it, to FormItemRegistry.
		ObjectContainer.getInstance(FormItemRegistry.class).registerFormItem(this.formItemDefinition);
	}
}
