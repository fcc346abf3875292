/*
 * Pool that keeps idle objects in a free list and borrowed ones in a loaned set, moving each
 * between them on borrow and return. When free is empty, borrow creates an object with the
 * factory, but only while fewer than maxSize objects are on loan. A borrowed object that fails
 * isValid is evicted, destroyed and replaced by another borrow. Most methods synchronize on the
 * pool, except the two size getters. close destroys every object, including those still on loan,
 * and nulls both collections.
 */
package com.cyderel.common.lang;

import com.cyderel.common.NameAware;
import com.cyderel.common.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @param <P>: Pool supports any instance of {@link PoolableObject} interface
 * 
 */
@ThreadSafe
public class GenericObjectPool<P extends PoolableObject> implements ObjectPool<P>, NameAware {

	private final static Logger LOGGER = LoggerFactory.getLogger(GenericObjectPool.class);

	private static final int MAX_POOL_SIZE = 100;

	/**
	 * Numbers the default names: the first three-argument pool is "Pool-1", the next "Pool-2".
	 */
	private static int instanceCounter = 1;

	private final String name;

	private List<P> free;

	private Set<P> loaned;

	private SupplierWithThrows<P> factory;

	/**
	 * Limits only the loaned count; free objects and the initial set are not counted.
	 */
	private int maxSize;

	private volatile boolean closed = false;


	public GenericObjectPool(SupplierWithThrows<P> factory) {
		this(factory, Collections.emptySet(), MAX_POOL_SIZE);
	}

	public GenericObjectPool(SupplierWithThrows<P> factory, int max) {
		this(factory, Collections.emptySet(), max);
	}

	public GenericObjectPool(SupplierWithThrows<P> factory, Set<P> initial, int max) {
		this("Pool-" + instanceCounter++, factory, initial, max);
	}


	public GenericObjectPool(String name, SupplierWithThrows<P> factory, Set<P> initial, int max) {
		this.factory = factory;
		this.maxSize = max;
		this.name = name;
		loaned = new HashSet<>();
		free = new LinkedList<>();
		free.addAll(initial);
	}


	@Override
	public synchronized boolean returnToPool(P e) {
		assertOpen();
		LOGGER.trace("Returning {} to the pool", e);
		boolean wasLoaned = false;
		for (P p : loaned) {
			if (p.equals(e)) {
				wasLoaned = true;
				break;
			}
		}
		// An object not on loan, for example one already returned, is refused, so it cannot appear
		// in free twice.
		if (wasLoaned) {
			this.free.add(e);
			this.loaned.remove(e);
			return true;
		} else {
			LOGGER.info("Could not return {} to pool", e);
		}
		return false;
	}

	@Override
	public synchronized P borrow() throws GenericPoolException {
		P p = this.borrow0();
		if (p.isValid()) {
			return p;
		} else {
			// Each invalid object is removed before the retry, so the next call sees a different
			// object or creates a new one.
			this.evictAndDestroy(p);
			return this.borrow();
		}
	}

	synchronized P borrow0() throws GenericPoolException {
		assertOpen();
		if (!free.isEmpty()) {
			P e = free.remove(0);
			loaned.add(e);
			return e;
		} else {
			// With max 2, two on loan and none free, this throws PoolExhaustedException.
			if (this.loanedPoolSize() < maxSize) {
				LOGGER.info("Instantiating PoolableObject; pool size {}", this.loanedPoolSize());
				P p = this.getNewPoolableObject();
				if (p != null) {
					this.loaned.add(p);
					return p;
				} else {
					LOGGER.error("Could not instantiate PoolableObject");
					throw new GenericPoolException("Failed to instantiate PoolableObject");
				}

			} else {
				LOGGER.warn("Maximum pool size reached");
				throw new PoolExhaustedException("Maximum pool size reached");
			}
		}
	}

	@Override
	public synchronized P borrow(Predicate<P> p) {
		assertOpen();
		P po = null;
		for (P e : this.free) {
			if (p.test(e)) {
				loaned.add(e);
				// Removing while looping is safe only because the loop breaks right after.
				this.free.remove(e);
				po = e;
				break;
			}
		}

		// Retries with the same predicate; when no free object matches, null is returned and
		// nothing is created.
		if (po != null && !po.isValid()) {
			this.evictAndDestroy(po);
			po = borrow(p);
		}
		return po;
	}

	@Override
	public synchronized P borrow(Predicate<P> p, SupplierWithThrows<P> s) throws GenericPoolException {
		assertOpen();
		P e;
		try {
			e = this.borrow(p);
			if (e == null) {
				LOGGER.debug("No free object in the pool satisfying predicate: {}", p);
				e = s.get();
				// The supplied object goes on loan without a maxSize check and without attachPool,
				// unlike factory-made ones.
				loaned.add(e);
			}
			return e;
		} catch (Exception e1) {
			LOGGER.error("Unexpected exception caught:{}", e1.getMessage());
			throw new GenericPoolException(e1);
		}
	}

	protected synchronized boolean evict(P e) {
		assertOpen();
		// Looks in free first and tries loaned only when the object was not free.
		return free.remove(e) || loaned.remove(e);
	}

	protected synchronized Collection<P> evict(Predicate<P> p) {
		assertOpen();
		List<P> list = new ArrayList<>();
		for (P e : free) {
			if (p.test(e)) {
				list.add(e);
			}
		}

		for (P e : loaned) {
			if (p.test(e)) {
				list.add(e);
			}
		}

		// Removal waits until both scans finish, so neither collection changes during its own
		// iteration.
		this.free.removeAll(list);
		this.loaned.removeAll(list);
		return list;
	}

	private P getNewPoolableObject() throws GenericPoolException {
		try {
			P p = factory.get();
			// Called before the object is handed out; any factory or attach exception becomes
			// GenericPoolException.
			p.attachPool(this);
			return p;
		} catch (Exception e) {
			LOGGER.error("Failed to create a new insance of PoolableObject:{}, cause:{}", e.getMessage(), e.getCause());
			throw new GenericPoolException(e);
		}
	}

	private void evictAndDestroy(P p) {
		try {
			boolean success = this.evict(p);
			if (!success) {
				LOGGER.error("Could not evict pooled object:{}", p);
			}
			// Destroy runs even when eviction failed, and its exceptions are only logged so borrow
			// can go on.
			p.destroy();
		} catch (Exception e) {
			LOGGER.error("Exception caught while destroying pooled object:{}", p);
		}
	}

	@Override
	public int freePoolSize() {
		assertOpen();
		return free.size();
	}

	@Override
	public int loanedPoolSize() {
		assertOpen();
		return loaned.size();
	}


	@Override
	public synchronized void close() {
		LOGGER.info("Closing the pool:{}", this.name);
		// Objects still on loan are destroyed too; after the collections are nulled, any later
		// call that reaches them throws NullPointerException.
		this.closed = true;
		if (!CollectionUtil.isNullOrEmpty(free)) {
			for (PoolableObject p : free) {
				p.destroy();
			}
		}
		if (!CollectionUtil.isNullOrEmpty(loaned)) {
			for (PoolableObject p : loaned) {
				p.destroy();
			}
		}
		free = null;
		loaned = null;
	}

	private void assertOpen() {
		// A Java assert, so the check runs only when assertions are enabled.
		assert !this.closed : "Operation denied; Pool is closed";
	}

	@Override
	public String toString() {
		return GenericObjectPool.class.getSimpleName() + "{ name=" + name + ", free=" + this.freePoolSize() + ", loaned=" + this.loanedPoolSize()
				+ "}";
	}

	public static final int poolInstanceCount() {
		// Gives the next number to hand out: after two default-named pools it returns 3.
		return instanceCounter;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public int getMaxSize() {
		return maxSize;
	}
}
