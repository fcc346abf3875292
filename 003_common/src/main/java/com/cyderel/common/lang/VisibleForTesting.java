/*
 * Method-level marker annotation kept only in source, so the compiler discards it and it has no
 * runtime effect.
 */
package com.cyderel.common.lang;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.SOURCE)
public @interface VisibleForTesting {
}
