/*
 * Contract for a cache whose values carry their own key; values are found by key or predicate and
 * filled from a supplier on a miss.
 */
package com.cyderel.common.lang;

import java.util.function.Predicate;
import java.util.function.Supplier;

public interface KeyedObjectCache<K, V extends CacheKeyAware<K>> {

	V get(K key);
	
	V get(K key, Supplier<V> supplier);
	
	V get(Predicate<V> predicate, Supplier<V> supplier);
	
	boolean contains(K key);
	
	boolean contains(V val);
	
	
	V add(V val);
	
	V remove(K key);
	
	
}
