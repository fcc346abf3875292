/*
 * Type-level marker annotation; its default CLASS retention hides it from runtime reflection.
 */
package com.cyderel.common.lang;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
public @interface ThreadSafe {}
