/*
 * Marks a field for ToStringBuilder output; runtime retention is required because it is read
 * reflectively.
 */
package com.cyderel.common.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ToStringProperty {

}
