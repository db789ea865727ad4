/*
 * Runtime-visible method annotation that pairs a DravedorClass subtype with a method name; both
 * values are read by reflection on the annotated method.
 */
package dravedor.erp.framework.core.plugin.annotation;

import dravedor.erp.gotmodel.cls.DravedorClass;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SolutionPluginAspectBefore {

	public Class<? extends DravedorClass> entityClass();
	
	public String methodName();
}
