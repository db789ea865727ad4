/*
 * Holds a form item's method binding as a class entity id, a method name and parameter types, and
 * resolves the class through LayerClassLocator only when it is needed. invoke first gets an
 * instance by calling the static util method declared on the located class's direct superclass. It
 * then finds the bound method by walking up toward DravedorClass and calls it on that instance. An
 * ERPException raised inside either call is rethrown unchanged, and other failures are wrapped
 * with the class id.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.cls.DravedorClass;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FormItemMethod {
	private String classEntityId;
	private String methodName;
	private Class<?>[] parameterTypes;

	FormItemMethod(String classEntityId, String methodName, Class<?>[] parameterTypes) {
		this.classEntityId = classEntityId;
		this.methodName = methodName;
		this.parameterTypes = parameterTypes;
	}

	public String getClassEntityId() {
		return classEntityId;
	}

	public String getMethodName() {
		return methodName;
	}

	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}

	/**
	 * Climbs the superclass chain from the located class and returns the first declared match;
	 * reaching DravedorClass ends the search with an ERPException.
	 */
	public Method getClassMethod() {
		Class<?> clazz = ObjectContainer.getInstance(LayerClassLocator.class)
				.getLayerClassById(classEntityId);
		while (clazz != DravedorClass.class) {
			try {
				return clazz.getDeclaredMethod(methodName, parameterTypes);
			} catch (NoSuchMethodException | SecurityException e) {
				clazz = clazz.getSuperclass();
			}
		}

		throw new ERPException(ERPExceptionType.ERROR,
				String.format("ClassEntity【%s】方法【%s】不存在", classEntityId, methodName));
	}

	public Object invoke(Object... args) {
		Object classInstance;
		try {
			Class<? extends DravedorClass> clazz = (Class<? extends DravedorClass>) ObjectContainer.getInstance(LayerClassLocator.class)
					.getLayerClassById(classEntityId);
			// util is looked up on the superclass, not on the located class, and is called with a
			// null receiver, so it must be static and take no arguments.
			Method utilMethod = clazz.getSuperclass().getDeclaredMethod("util");
			classInstance = utilMethod.invoke(null);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			// An ERPException thrown inside util is rethrown as is, so callers see the original
			// error.
			if (e instanceof InvocationTargetException
					&& ((InvocationTargetException) e).getTargetException() instanceof ERPException) {
				throw (ERPException) ((InvocationTargetException) e).getTargetException();
			}
			throw new ERPException(ERPExceptionType.ERROR, String.format("执行ClassEnttity【%s】util方法错误", classEntityId),
					e);
		}

		// The method is resolved again on every call; nothing is cached between calls.
		Method method = getClassMethod();
		try {
			return method.invoke(classInstance, args);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			if (e instanceof InvocationTargetException
					&& ((InvocationTargetException) e).getTargetException() instanceof ERPException) {
				// An ERPException raised by the bound method is rethrown unwrapped; any other
				// failure is wrapped with the class id and the method name.
				throw (ERPException) ((InvocationTargetException) e).getTargetException();
			}
			throw new ERPException(ERPExceptionType.ERROR, String.format("执行ClassEnttity【%s】方法【%s】错误", this.classEntityId, this.methodName), e);
		}
	}
}
