package com.cyderel.datasource.connection;

import com.cyderel.common.lang.GenericPoolException;
import com.cyderel.entity.datasource.Datasource;

import java.util.Objects;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for instantiating a valid connection to a given datasource instance.
 * All connection pooling of a given datasource happens over here. Returned connection MUST always
 * be closed by using the {@link AutoCloseable#close()} of the {@link CancellableConnection} class.
 */
public class ConnectionProvider {
	private static final Logger LOGGER =	LoggerFactory.getLogger(ConnectionProvider.class);
	/**
	 * A single static pool, keyed by datasource id, is shared by every ConnectionProvider
	 * instance.
	 */
	private static final NestedPool<String, CancellableConnection<DatasourceConnection>> CONNECTION_POOL = 
			new NestedPool<>(new CancellableConnectionFactoryProvider());
	
	/**
	 * Returns a valid physical connection the underlying datasource via driver. Note that if the datasource implementation
	 * does not support connection pooling, a new connection instance is returned. Otherwise a pooled implementation is
	 * returned.
	 * 
	 * @param ds
	 * @throws GenericPoolException
	 * @throws ConnectionException
	 */
	public CancellableConnection<?> getConnection(Datasource ds) throws GenericPoolException, ConnectionException {
		Objects.requireNonNull(ds, "datasource is null");
		// Products that support pooling borrow by id. All others get a new unpooled connection on
		// every call.
		if (ds.getProduct().isConnectionPoolingSupported())
			return CONNECTION_POOL.borrow(ds.getId());
		
		else {
			try {
				LOGGER.trace("Connection pooling not supported by {}", ds.getProduct().getName());
				DatasourceConnection dsConnection = ds.getProduct()
														 .getConnectionFactory()
														 .newConnection(ds);
				// A null from the factory is passed straight through to the caller.
				if (dsConnection == null) return null;
				LOGGER.info("Created a new connection:{}", dsConnection);
				return new CancellableConnection<DatasourceConnection>(dsConnection, ds);}
			
			catch(DatasourceException e) {
				LOGGER.error("Could not instantiate a physical connection with underlying datasource", e);
			} catch (DriverException e) {
				LOGGER.error("Caught driver exception while instantiating new connection with datasource {}", ds, e);}
		}
		
		// Reached only after a DatasourceException or DriverException was logged, so the caller
		// gets null instead. ConnectionException is not caught and propagates.
		return null;}
	
	/**
	 * Borrows a connection from the pool.
	 * 
	 * @param ds
	 * @param predicate
	 * @throws GenericPoolException
	 * @throws ConnectionException
	 */
	public CancellableConnection<?> getConnection(Datasource ds, Predicate<CancellableConnection<DatasourceConnection>> predicate) 
			throws GenericPoolException, ConnectionException {
		
		// A null predicate, or a product without pooling, falls back to getConnection(ds) and
		// ignores the predicate.
		if (predicate != null) {
			if (ds.getProduct().isConnectionPoolingSupported())
				return CONNECTION_POOL.borrow(ds.getId(), predicate);
			else {
				LOGGER.error("Ignoring predicate as connection pooling is not supported for {}", ds.getProduct().getName());
				return getConnection(ds); }}
		
		return getConnection(ds);}
}
