package com.cyderel.datasource.connection;

import com.cyderel.common.lang.GenericObjectPool;
import com.cyderel.common.lang.GenericPoolException;
import com.cyderel.common.lang.PoolableObject;
import com.cyderel.common.lang.SupplierWithThrows;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A nested object pool that keeps a separate pool for each key. Pools are
 * created lazily from the factory supplied for the key.
 * 
 * @param <K> The key based on which the pool is maintained
 * @param <P> The type of pooled objects
 */
public class NestedPool<K, P extends PoolableObject> {

	private static final Logger LOGGER = LoggerFactory.getLogger(NestedPool.class);

	private Map<K, GenericObjectPool<P>> nestedPool;

	private PoolableObjectFactoryProvider<K, P> factoryProvider;
	
	public NestedPool(PoolableObjectFactoryProvider<K, P> factory) {
		Objects.requireNonNull(factory, "factory is null");
		// The concurrent map lets borrow read without locking, so only pool creation is
		// synchronized.
		this.nestedPool = new ConcurrentHashMap<>();
		this.factoryProvider = factory;
	}

	/**
	 * Pools are created on the first borrow for a key. The existence check is repeated under the
	 * lock, so concurrent first borrowers share one pool.
	 */
	public P borrow(K key) throws GenericPoolException {
		if (!nestedPool.containsKey(key))
			createNewPool(key);

		return nestedPool.get(key).borrow();
	}
	
	/**
	 * Creates a pool for the key.
	 * Ensures a single pool for each key
	 * 
	 * @param key the key the pool belongs to
	 */
	private synchronized void createNewPool(K key) {
		LOGGER.info("Creating new pool for key:{}", key);
		if (!nestedPool.containsKey(key)) {
			nestedPool.put(key, new GenericObjectPool<>(factoryProvider.getFactory(key)));
		}
	}

	/**
	 * Uses the same lazy creation as borrow(K), and the predicate is passed on to the pool's
	 * borrow.
	 */
	public P borrow(K key, Predicate<P> predicate) {

		GenericObjectPool<P> pool = nestedPool.get(key);

		if (pool == null) {
			createNewPool(key);
		}

		pool = nestedPool.get(key);
		LOGGER.trace("Borrowing from pool:{}", pool);
		return pool.borrow(predicate);
	}

	/**
	 * Supplies the factory that a new per-key pool uses to create its objects.
	 */
	public interface PoolableObjectFactoryProvider<PKEY, P extends PoolableObject> {

		SupplierWithThrows<P> getFactory(PKEY key);
	}
}
