/*
 * Supplier whose get may throw any checked exception.
 */
package com.cyderel.common.lang;

public interface SupplierWithThrows<R> {

	public R get() throws Exception;
}
