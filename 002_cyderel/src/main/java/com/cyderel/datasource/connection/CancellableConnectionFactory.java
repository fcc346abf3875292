/*
 * Each get call opens a new physical connection to one fixed datasource through that datasource's
 * own connection factory, then wraps it in a CancellableConnection with no pool attached; any
 * connection failure propagates as the declared exceptions.
 */
package com.cyderel.datasource.connection;

import com.cyderel.common.lang.SupplierWithThrows;
import com.cyderel.entity.datasource.Datasource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancellableConnectionFactory implements SupplierWithThrows<CancellableConnection<DatasourceConnection>> {
	private static final Logger LOGGER		=	LoggerFactory.getLogger(CancellableConnectionFactory.class);
	private Datasource ds;
	
	public CancellableConnectionFactory(Datasource ds) {
		this.ds = ds; }

	@Override
	public CancellableConnection<DatasourceConnection> get() throws DatasourceException, DriverException, ConnectionException {
		LOGGER.info("Connecting to datasource {}", ds.getId());
		DatasourceConnection conn = ds.connectionFactory().newConnection(ds);
		LOGGER.debug("Creating new context for datasource {}", ds);
		return new CancellableConnection<>(conn, ds);}
}
