package com.cyderel.common.lang;

/**
 * This is similar to {@link SupplierWithThrows}. I.e. although this models the
 * same functional interface as the {@link java.util.function.Function} this
 * variation will throw an {@link Exception}
 */
@FunctionalInterface
public interface FunctionWithThrows<T, R> {

	/**
	 * Checked exceptions reach the caller as thrown, without wrapping.
	 */
	R apply(T t) throws Exception;
}
