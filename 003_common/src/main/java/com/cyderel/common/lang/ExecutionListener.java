/*
 * Callback pair through which a task or vertex reports completion or cancellation.
 */
package com.cyderel.common.lang;

public interface ExecutionListener<E> {

	public void finished(E e);
	
	public void cancelled(E e);
	
}
