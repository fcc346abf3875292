/*
 * Supplies connection wrappers for one datasource: each get() asks the datasource's own connection
 * factory for a new DatasourceConnection and wraps it, together with the datasource, in a
 * DelegatingConnection.
 */
package com.cyderel.datasource.connection;

import com.cyderel.common.lang.SupplierWithThrows;
import com.cyderel.entity.datasource.Datasource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatingConnectionFactory implements SupplierWithThrows<DelegatingConnection<DatasourceConnection>> {

	private static final Logger LOGGER = LoggerFactory.getLogger(DelegatingConnectionFactory.class);

	private Datasource ds;

	public DelegatingConnectionFactory(Datasource ds) {
		this.ds = ds;
	}

	@Override
	public DelegatingConnection<DatasourceConnection> get() throws DatasourceException, DriverException, ConnectionException {

		LOGGER.info("Connecting to datasource {}", ds.getId());
		// The datasource chooses its factory, so this class serves any connection type; exceptions
		// from newConnection propagate unchanged.
		DatasourceConnection conn = ds.connectionFactory().newConnection(ds);

		LOGGER.debug("Creating new context for datasource {}", ds);
		return new DelegatingConnection<>(conn, ds);
	}

}
