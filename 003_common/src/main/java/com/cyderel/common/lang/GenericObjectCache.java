/*
 * Map-backed cache of values that each carry their own key; every value is stored under
 * value.getKey(). Each method synchronizes on the cache, so a check followed by an add, as in both
 * supplier lookups, runs as one step against other callers.
 */
package com.cyderel.common.lang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

@ThreadSafe
public class GenericObjectCache<K, V extends CacheKeyAware<K>> implements KeyedObjectCache<K, V> {

	private Map<K, V> cache;

	public GenericObjectCache() {
		cache = new HashMap<>();
	}

	@Override
	public synchronized V get(K key) {
		return cache.get(key);
	}

	@Override
	public synchronized V get(K key, Supplier<V> supplier) {
		// If the supplied value's key differs from key, it is stored under its own key and this
		// lookup returns null or an older entry.
		if (!cache.containsKey(key)) {
			add(supplier.get());
		}
		return cache.get(key);
	}

	@Override
	public synchronized V get(Predicate<V> p, Supplier<V> supplier) {
		Objects.requireNonNull(p, "predicate is null");
		Objects.requireNonNull(supplier, "value supplier is null");
		for (V v : cache.values()) {
			if (p.test(v)) {
				return v;
			}
		}
		// The new value is stored and returned even if it does not satisfy the predicate.
		return add(supplier.get());
	}

	@Override
	public synchronized boolean contains(K key) {
		return cache.containsKey(key);
	}


	@Override
	public synchronized boolean contains(V value) {
		// A null value gives false instead of throwing.
		return value != null ? contains(value.getKey()) : false;
	}

	@Override
	public synchronized V add(V value) {
		Objects.requireNonNull(value, "Value is null");
		// Replaces any earlier value with the same key.
		cache.put(value.getKey(), value);
		return value;
	}

	@Override
	public synchronized V remove(K key) {
		Objects.requireNonNull(key, "key is null");
		return cache.remove(key);
	}


	protected synchronized Collection<V> remove(Predicate<V> p) {
		// Matches are gathered first, because removing entries while iterating values() would
		// throw ConcurrentModificationException.
		List<V> list = new ArrayList<>();
		for (V v : cache.values()) {
			if (p.test(v)) {
				list.add(v);
			}
		}
		if (!list.isEmpty()) {
			list.forEach(v -> remove(v.getKey()));
		}
		return list;
	}
}
