package com.cyderel.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 *  This annotation is used to tell a java class represents relation for which schema
 *  needs to be created
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Relation {
	
	/**
	 * Runtime retention lets this value be read reflectively from annotated classes.
	 */
	public String value();

}
