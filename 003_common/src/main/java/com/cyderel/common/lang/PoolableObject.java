/*
 * Contract for a closeable object that can be given its pool, report validity and be destroyed.
 */
package com.cyderel.common.lang;

public interface PoolableObject extends AutoCloseable {

	void attachPool(ObjectPool<? extends PoolableObject> pool);
	
	boolean isValid();
	
	
	void destroy();
}
