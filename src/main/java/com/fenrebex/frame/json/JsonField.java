/*
 * Runtime annotation whose name gives the JSON key that a public JsonModel field is read from and
 * written to.
 */
package com.fenrebex.frame.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记JsonModel,JsonList字段 <br>
 */
@Target({ ElementType.FIELD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonField {
	
	String name();
	
}
