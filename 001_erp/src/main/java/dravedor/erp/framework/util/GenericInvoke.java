/*
 * Calls a named method on an application's GOT-Model class or table entity through reflection,
 * choosing the entity's generated Java class at call time. A static factory checks that the
 * namespace is a known solution or solution plugin and fixes the entity type and name.
 * obtainMethodInvoker then opens a MethodInvoker that collects argument types and values in call
 * order. Its invoke resolves the GOT entity and loads the class through the loader of the entity's
 * modified layer. It then gets an instance from the static util() or newInstance() factory, calls
 * the method, and turns DravedorRecord results into maps.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.Util;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.cls.DravedorClass;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import org.springframework.util.ReflectionUtils;

/**
 * 应用内实体构造工具类调用器
 * 
 *
 */
public final class GenericInvoke {

	private String namespaceId;
	
	private EntityType entityType;
	
	private String entityName;
	
	/**
	 * Fails with an ERPException when namespaceId is neither a registered solution nor a
	 * registered solution plugin. The entity name itself is only checked later, in invoke.
	 */
	private GenericInvoke(String namespaceId, EntityType entityType, String entityName){
		this.namespaceId = namespaceId;
		this.entityType = entityType;
		this.entityName = entityName;
		
		if(!ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(namespaceId) && 
				!ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).solutionPluginExists(namespaceId) ){
			throw new ERPException(ERPExceptionType.ERROR, String.format("应用或插件%s未找到", namespaceId));
		}
	}
	
	/**
	 * Targets a GOT class entity, whose generated class is looked up under the ".classes." package
	 * in invoke.
	 */
	public static GenericInvoke getClassesInvoker(String namespaceId, String classesName){
		return new GenericInvoke(namespaceId, EntityType.Class, classesName);
	}
	
	/**
	 * Targets a GOT table entity, whose generated class is looked up under the ".tables." package
	 * in invoke.
	 */
	public static GenericInvoke getTableInvoker(String namespaceId, String tableName){
		return new GenericInvoke(namespaceId, EntityType.Table, tableName);
	}
	
	/**
	 * Non-static inner class: it reads namespaceId, entityType and entityName from the
	 * GenericInvoke that created it, so one GenericInvoke can hand out invokers for several
	 * methods of the same entity.
	 */
	public class MethodInvoker {
		
		private String methodName;
		
		/**
		 * parameterTypes and parameterValues are parallel lists where index i of both describes
		 * argument i, so append calls must follow the target method's parameter order.
		 */
		private List<Class<?>> parameterTypes;

		private List<Object> parameterValues;
		
		MethodInvoker(String methodName){
			this.methodName = methodName;
			
			parameterTypes = new ArrayList<Class<?>>();
			parameterValues = new ArrayList<Object>();
		}
		
		/**
		 * Registers the Class object as given; only the String overload below goes through name
		 * resolution.
		 */
		public MethodInvoker appendClassParameter(Class<?> value){
			return appendParameter(Class.class, value);
		}
		
		/**
		 * 传递方法参数类型为Class,需要调用应用方法时传递的时字符串值<br>
		 * 此处需要使用GOT-Model构造实体类型，若类型不存在则调用时会找不到方法
		 * 
		 * @param className 实体类型路径名称，以"."开始表示GOT-Model注册类型
		 * @return
		 */
		public MethodInvoker appendClassParameter(String className){
			return appendParameter(Class.class, className);
		}
		
		public MethodInvoker appendStringParameter(String value){
			return appendParameter(String.class, value);
		}
		
		/**
		 * Primitive and wrapper overloads register different types (boolean.class versus
		 * Boolean.class), and the method lookup in invoke matches types exactly, so the overload
		 * must match the target signature.
		 */
		public MethodInvoker appendBooleanParameter(boolean value){
			return appendParameter(boolean.class, value);
		}
		
		public MethodInvoker appendBooleanParameter(Boolean value){
			return appendParameter(Boolean.class, value);
		}
		
		public MethodInvoker appendLongParameter(long value){
			return appendParameter(long.class, value);
		}
		
		public MethodInvoker appendLongParameter(Long value){
			return appendParameter(Long.class, value);
		}
		
		public MethodInvoker appendIntParameter(int value){
			return appendParameter(int.class, value);
		}
		
		public MethodInvoker appendIntParameter(Integer value){
			return appendParameter(Integer.class, value);
		}
		
		/**
		 * The simple and fully qualified wrapper names select the wrapper class, while the
		 * lowercase primitive names select the primitive class. For example, "int" gives
		 * int.class, and "Integer" or "java.lang.Integer" gives Integer.class. Date and Time are
		 * the java.sql types, and any other name throws ERPException.
		 */
		public MethodInvoker appendParameter(String parameterType, Object parameterValue){
			Objects.requireNonNull(parameterType, "方法参数类型不允许为空");
			
			Class<?> parameterClass = null;
			if(Long.class.getName().equals(parameterType) || Long.class.getSimpleName().equals(parameterType) 
					|| long.class.getSimpleName().equals(parameterType)){
				parameterClass = long.class.getSimpleName().equals(parameterType) ? long.class : Long.class;
			}else if(Integer.class.getName().equals(parameterType) || Integer.class.getSimpleName().equals(parameterType)
					|| int.class.getSimpleName().equals(parameterType)){
				parameterClass = int.class.getSimpleName().equals(parameterType) ? int.class : Integer.class;
			}else if(Boolean.class.getName().equals(parameterType) || Boolean.class.getSimpleName().equals(parameterType)
					|| boolean.class.getSimpleName().equals(parameterType)){
				parameterClass = boolean.class.getSimpleName().equals(parameterType) ? boolean.class : Boolean.class;
			}else if(Date.class.getName().equals(parameterType) || Date.class.getSimpleName().equals(parameterType)){
				parameterClass = Date.class;
			}else if(Time.class.getName().equals(parameterType) || Time.class.getSimpleName().equals(parameterType)){
				parameterClass = Time.class;
			}else if(String.class.getName().equals(parameterType) || String.class.getSimpleName().equals(parameterType)){
				parameterClass = String.class;
			}else if(Class.class.getName().equals(parameterType) || Class.class.getSimpleName().equals(parameterType)){
				parameterClass = Class.class;
			}else {
				throw new ERPException(String.format("GenericInvoke调用方法参数类型不支持：%s", parameterType));
			}
			return appendParameter(parameterClass, parameterValue);
		}
		
		public MethodInvoker appendParameter(Class<?> parameterType, Object parameterValue){
			Objects.requireNonNull(parameterType, "方法参数类型不允许为空");
			// 注入Class类型不存在时应该报错
			if(parameterType == Class.class && parameterValue instanceof String){
				String valueText = (String) parameterValue;
				Class<?> clazz;
                try {
                    // Text of the form ".<layer type>.<class name>" is split at its second dot.
                    // The part between the first two dots must be a LayerClassType constant name,
                    // and the rest is the class name passed to LayerClassLocator, so the value
                    // must contain a second dot.
                    if(valueText.startsWith(".")){
                        LayerClassType classType=LayerClassType.valueOf(valueText.substring(1, valueText.indexOf(".", 1)));
                        String className = valueText.substring(valueText.indexOf(".", 1)+1);
                        clazz=ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(classType, className);
                    }else{
                        // Without a leading dot the whole text is handed to ClassUtils.loadClass
                        // as the class name.
                        clazz=ClassUtils.loadClass(valueText);
                    }
                    parameterValue = clazz;
                } catch (ClassNotFoundException e) {
                    throw new ERPException(String.format("调用%s应用%s方法参数类型%s不存在",GenericInvoke.this.namespaceId,methodName,parameterValue));
                }
			}
			parameterTypes.add(parameterType);
			parameterValues.add(parameterValue);
			return this;
		}
		
		public Object invoke(){
			
			// GOT entities are keyed by "<namespace>.<entity>"; for example, namespace "ns" and
			// entity "Order" give "ns.Order".
			GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, namespaceId + "." + entityName);
			if(entity == null){
				throw new ERPException(ERPExceptionType.ERROR, String.format("GOT实体【%s  %s】未找到", entityType, namespaceId + "." + entityName));
			}
			
			// 构造实体类名称
			String entityClassName;
			// The class name is "<namespace>.layers.<modified layer>.classes.<entity>", with
			// ".tables." for tables. For example, namespace "ns", layer "ext" and entity "Order"
			// give "ns.layers.ext.classes.Order".
			if(entityType == EntityType.Class){
			    // GOT-Entity创建层和修改层是plg/ext对于实体构造工具来说是同一个应用的两个插件
	            if("plg".equals(entity.getCreatedLayer()) && "ext".equals(entity.getModifiedLayer())) {
	                SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).
	                        getSolutionPlugin(namespaceId);
	                entityClassName = String.format("%s.layers.%s.classes.%s", solutionPlugin.getSolutionName(), entity.getModifiedLayer(), entityName);
	            }else {
	                entityClassName = String.format("%s.layers.%s.classes.%s", namespaceId, entity.getModifiedLayer(), entityName);
	            }
			}else if(entityType == EntityType.Table){
                // GOT-Entity创建层和修改层是plg/ext对于实体构造工具来说是同一个应用的两个插件
                if("plg".equals(entity.getCreatedLayer()) && "ext".equals(entity.getModifiedLayer())) {
                    SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).
                            getSolutionPlugin(namespaceId);
                    entityClassName = String.format("%s.layers.%s.tables.%s", solutionPlugin.getSolutionName(), entity.getModifiedLayer(), entityName);
                }else {
                    entityClassName = String.format("%s.layers.%s.tables.%s", namespaceId, entity.getModifiedLayer(), entityName);
                }
			}else {
				throw new ERPException(ERPExceptionType.ERROR, String.format("%s类型节点暂不支持泛化调用", entityType));
			}
			// The class is loaded through the loader of the same modified layer that appears in
			// its package name.
			LayerClassLoader classLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(entity.getModifiedLayer());
			try {
				@SuppressWarnings("unchecked")
				Class<? extends DravedorClass> entityClazz = (Class<? extends DravedorClass>) classLoader.loadClass(entityClassName);
				
				// 方法不存在时应该报错
				Method targetMethod;
				try {
    				// Spring's findMethod searches the class and its superclasses and needs the
    				// exact parameter types. With nothing appended, it matches a method of that
    				// name that takes no parameters.
    				if(this.parameterTypes != null && !this.parameterTypes.isEmpty()){
    					targetMethod = ReflectionUtils.findMethod(entityClazz, methodName, this.parameterTypes.toArray(new Class[this.parameterTypes.size()]));
    				}else {
                		targetMethod = ReflectionUtils.findMethod(entityClazz, methodName);
                	}
    				// findMethod yields null when nothing matches, so this call throws and the
    				// catch below reports the method as missing.
    				targetMethod.setAccessible(true);
				}catch(Exception e) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("构造应用实体【%s %s %s】不存在【%s】方法", namespaceId, entityType, entityName, methodName), e);
				}
				
                Object entityInstance;
				try {
                    // 如果方法上面注解了 @Util 则调用 util() 方法
                    if (targetMethod.isAnnotationPresent(Util.class)) {
                        Method method = entityClazz.getMethod("util");
                        entityInstance = method.invoke(null);
                    } else { // 否者调用  newInstance() 方法
                        Method method = entityClazz.getMethod("newInstance");
                        entityInstance = method.invoke(null);
                    }
				}catch(NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e){
					throw new ERPException(ERPExceptionType.ERROR, String.format("构造应用【%s %s %s】实例异常", namespaceId, entityType, entityName), e);
				}
				
				Object[] args = convertParameters(targetMethod, parameterValues);
				// When the target method throws, Method.invoke wraps the exception in
				// InvocationTargetException, which the outer catch unwraps.
				Object result = targetMethod.invoke(entityInstance, args);
				result = convertResult(result);
				return result;
			} catch (ClassNotFoundException e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("应用【%s %s %s】实体类不存在", namespaceId, entityType, entityName), e);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
			    // 如果调用抛出的是 ERPException 则直接抛出这个异常，否则再封装一层
			    if(e.getCause() !=null && e.getCause() instanceof ERPException) {
			        throw (ERPException)e.getCause();
			    }else {
			        throw new ERPException(ERPExceptionType.ERROR, String.format("应用【%s %s %s】方法【%s %s】调用异常", namespaceId, entityType, entityName, methodName, parameterTypes), e);
			    }
            }
		}

		/**
		 * Returns null when the method takes no parameters and none were appended, which
		 * Method.invoke accepts for a no-argument call. Otherwise the counts must match: a
		 * two-parameter method with three appended values throws ERPException. Values are then
		 * copied in order, as given.
		 */
		private Object[] convertParameters(Method method, List<Object> parameterValues){
			Class<?>[] parameterTypes = method.getParameterTypes();
			if((parameterTypes == null || parameterTypes.length == 0) && (parameterValues == null || parameterValues.size() == 0)){
				return null;
			}
			Object[] args = new Object[parameterValues.size()];
			if((parameterTypes == null && parameterValues != null && parameterValues.size()>0)
					|| (parameterValues == null && parameterTypes != null && parameterTypes.length>0)
					|| (parameterTypes != null && parameterValues != null && parameterTypes.length != parameterValues.size())){
				throw new ERPException(ERPExceptionType.ERROR, String.format("应用【%s %s %s】调用方法【%s】参数数量错误", namespaceId, entityType, entityName, method.getName()));
			}
			for(int i=0;i<parameterTypes.length;i++){
				Class<?> parameterType = parameterTypes[i];
				Object value = parameterValues.get(i);
				if(DravedorRecord.class.isAssignableFrom(parameterType)){
					if(value instanceof Map<?, ?>){
					}
				}
					
				args[i] = value;
			}
			return args;
		}
		
		private Object convertResult(Object value){
			Object result = value;
			// A single record becomes its map form. A List is rewritten in place, with each
			// DravedorRecord element replaced by its map and other elements left as they are, so
			// the list must support set. The same list object is returned.
			if(value instanceof DravedorRecord){
				result = ((DravedorRecord)value).castToMap();
			}else if (value instanceof List<?>){
				ListIterator<Object> iterator = ((List<Object>) value).listIterator();
				while(iterator.hasNext()){
					Object object = iterator.next();
					if(object instanceof DravedorRecord){
						Map<String, Object> recordMap = ((DravedorRecord)object).castToMap();
						iterator.set(recordMap);
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * Each call returns a fresh invoker with empty parameter lists; invokers share only the outer
	 * entity settings.
	 */
	public MethodInvoker obtainMethodInvoker(String methodName){
		return new MethodInvoker(methodName);
	}
	
	
	
	
}
