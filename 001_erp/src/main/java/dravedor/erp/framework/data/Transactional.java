package dravedor.erp.framework.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 事务管理注解
 */
@Retention(RetentionPolicy.RUNTIME)   //调用getAnnotation()所需的注解
@Target(ElementType.METHOD)//可用在方法上的注解
public @interface Transactional { 

}
