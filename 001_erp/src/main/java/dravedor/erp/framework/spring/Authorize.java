package dravedor.erp.framework.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Controller方法的鉴权注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Authorize {

	/** 鉴权策略 */
	AuthorizePolicy policy() default AuthorizePolicy.Authenticated;

	/** 匿名访问时使用的用户标识，为空时取FrameworkEnvironment.getWebAnonymousUserId() */
	String userId() default "";
}
