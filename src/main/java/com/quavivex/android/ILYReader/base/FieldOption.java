package com.quavivex.android.ILYReader.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段的列顺序和约束注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldOption {
	
	/** 
	 * 列位置
	 */
	int index() default 0;

	/** 
	 * 是否不能为null 
	 */
	boolean required() default false;

	/**
	 * 是否设置点击监听
	 */
	boolean clickable() default false;
}
