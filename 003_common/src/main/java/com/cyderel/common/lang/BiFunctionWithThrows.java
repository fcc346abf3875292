/*
 * Two-argument function whose apply may throw any checked Exception, unlike
 * java.util.function.BiFunction.
 */
package com.cyderel.common.lang;

public interface BiFunctionWithThrows<T, U, R> {

    public R apply(T t, U u) throws Exception;
}
