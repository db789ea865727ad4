/*
 * Reflection helpers built on Spring's ReflectionUtils. Thin wrappers read a field or call a
 * method regardless of its access modifier, and further methods look up getters and setters on
 * DravedorRecord classes. Those lookups scan a record class once, cache a map from method name to
 * Method per class, and then translate a field name, including a dotted name of another entity's
 * field, into the method name to look up. clearCache drops both caches so the next lookups rescan.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.util.ConcurrentReferenceHashMap;
import org.springframework.util.ReflectionUtils;

/**
 * 反射工具类.
 * 
 * 提供访问DravedorRecord的Getter/Setter方法,访问私有变量,调用私有方法的方法.
 * 
 *
 */
public abstract class ReflectUtils extends ReflectionUtils {
    
    /**
     * ConcurrentReferenceHashMap holds soft references by default, so entries can disappear under
     * memory pressure; the lookups below rebuild them when that happens.
     */
    private static final Map<Class<?>, Map<String, Method>> recordGetterMethodsCache =
            new ConcurrentReferenceHashMap<>(256);
    private static final Map<Class<?>, Map<String, Method>> recordSetterMethodsCache =
            new ConcurrentReferenceHashMap<>(256);
    
    /**
     * 获取类成员
     * @param clazz
     * @param name
     * @return
     */
    public static Field findField(Class<?> clazz, String name){
       return ReflectionUtils.findField(clazz, name);
    }
    
    /**
     * 获取成员变量的值.
     * 
     * @param clazz
     *            成员变量的声明类或它的子类
     * @param name
     *            成员变量的名字
     */
    public static Object getFieldValue(Class<?> clazz, String name, Object target) {
        // makeAccessible lets private fields be read; findField searches the class and its
        // superclasses.
        Field field = ReflectionUtils.findField(clazz, name);
        ReflectionUtils.makeAccessible(field);
        return ReflectionUtils.getField(field, target);
    }

    /**
     * 调用私有方法.
     * 
     * @param clazz
     *            方法的声明类或它的子类
     * @param name
     *            方法的名字
     * @param paramTypes
     *            方法参数的类型(用于寻找正确的方法)
     * @param args
     *            方法的参数值
     */
    public static Object invokeMethod(Class<?> clazz, String name, Class<?>[] paramTypes, Object target, Object[] args) {
        // paramTypes must match the declared parameter types exactly for findMethod to find the
        // method.
        Method method = ReflectionUtils.findMethod(clazz,name,paramTypes);
        ReflectionUtils.makeAccessible(method);
        return ReflectionUtils.invokeMethod(method, target, args);
    }
    
    public static Method getRecordGetterMethod(DravedorRecord record, String fieldName) {
        if (record == null) {
            return null;
        }

        if (!recordGetterMethodsCache.containsKey(record.getClass())) {
            synchronized (recordGetterMethodsCache) {
                // getMethods covers public methods including inherited ones. The filter keeps
                // public, non-static, non-void methods whose names start with "get" and that take
                // no parameters, keyed by method name.
                Map<String, Method> getterMethods = Arrays.stream(record.getClass().getMethods()).filter(method -> {
                    if (!Modifier.isPublic(method.getModifiers())) {
                        return false;
                    }
                    if (Modifier.isStatic(method.getModifiers())) {
                        return false;
                    }
                    if (method.getReturnType() == void.class) {
                        return false;
                    }
                    if (!method.getName().startsWith("get")) {
                        return false;
                    }
                    if (method.getParameterTypes() != null && method.getParameterTypes().length > 0) {
                        return false;
                    }
                    if (method.getParameterCount() != 0) {
                        return false;
                    }
                    return true;
                }).collect(Collectors.toMap(Method::getName, method -> method));
                recordGetterMethodsCache.put(record.getClass(), getterMethods);
            }
        }
        
        String javaFieldName = fieldName;
        // 包含"."则代表是上下文字段是其他实体字段
        if(fieldName.contains(".")) {
            String namespace = fieldName.substring(0, fieldName.lastIndexOf("."));
            String simpleName = fieldName.substring(fieldName.lastIndexOf(".")+1);
            javaFieldName = namespace.replace(".", "_") + "$" + simpleName;
        }

        // 软引用的缓存项可能已被回收，此时重新构造
        Map<String, Method> getterMethods = recordGetterMethodsCache.get(record.getClass());
        // The lookup key is "get" plus StringHelper.upperFirst of the Java name, and a missing
        // getter gives null. If the cache entry was reclaimed after the check above, the method
        // calls itself to rebuild it.
        return getterMethods == null ? getRecordGetterMethod(record, fieldName) : getterMethods.get("get" + StringHelper.upperFirst(javaFieldName));
    }
    
    public static Method getRecordSetterMethod(DravedorRecord record, String fieldName) {
        if (record == null) {
            return null;
        }

        if (!recordSetterMethodsCache.containsKey(record.getClass())) {
            synchronized (recordSetterMethodsCache) {
                // The filter keeps public, non-static, void methods whose names start with "set"
                // and that take exactly one parameter, keyed by method name.
                Map<String, Method> setterMethods = Arrays.stream(record.getClass().getMethods()).filter(method -> {
                    if (!Modifier.isPublic(method.getModifiers())) {
                        return false;
                    }
                    if (Modifier.isStatic(method.getModifiers())) {
                        return false;
                    }
                    if (method.getReturnType() != void.class) {
                        return false;
                    }
                    if (!method.getName().startsWith("set")) {
                        return false;
                    }
                    if (method.getParameterTypes() == null || method.getParameterTypes().length == 0) {
                        return false;
                    }
                    if (method.getParameterCount() != 1) {
                        return false;
                    }
                    return true;
                }).collect(Collectors.toMap(Method::getName, method -> method));
                recordSetterMethodsCache.put(record.getClass(), setterMethods);
            }
        }
        
        String javaFieldName = fieldName;
         // 包含"."则代表是上下文字段是其他实体字段
        if(fieldName.contains(".")) {
            String namespace = fieldName.substring(0, fieldName.lastIndexOf("."));
            String simpleName = fieldName.substring(fieldName.lastIndexOf(".")+1);
            javaFieldName = namespace.replace(".", "_") + "$" + simpleName;
        }

        Map<String, Method> setterMethods = recordSetterMethodsCache.get(record.getClass());
        // Uses the same name translation and reclaim handling as the getter lookup, with the "set"
        // prefix; returns null when there is no such setter.
        return setterMethods == null ? getRecordSetterMethod(record, fieldName) : setterMethods.get("set" + StringHelper.upperFirst(javaFieldName));
    }
    
    /**
     * Forces the next getter or setter lookup for every record class to rescan its methods.
     */
    public static void clearCache() {
        recordGetterMethodsCache.clear();
        recordSetterMethodsCache.clear();
    }

}
