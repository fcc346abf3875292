package com.cyderel.common.lang;

import java.util.function.Predicate;

/**
 * Every borrowed object should come back through returnToPool, so that the free and loaned counts
 * reflect what is actually in use.
 */
public interface ObjectPool<V extends PoolableObject> {

	public V borrow() throws GenericPoolException;
	
	public V borrow(Predicate<V> matcher);
	
	public V borrow(Predicate<V> matcher, SupplierWithThrows<V> supplier) throws GenericPoolException;
	
	
	public int freePoolSize();
	
	public int loanedPoolSize();
	
	/**
	 * 
	 * @param object PoolableObject that has been used
	 * @return true if the object was added to the pool, false if the object couldn't be returned
	 */
	public boolean returnToPool(V object);
	
	
	
	public void close();
}
