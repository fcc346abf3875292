package com.cyderel.datasource.connection;

import com.cyderel.common.lang.Credential;
import com.cyderel.entity.datasource.Datasource;

/**
 * Creates physical connections. One overload takes an explicit credential; the other takes only
 * the datasource.
 */
public interface DatasourceConnectionFactory<C extends DatasourceConnection> {
	
	C newConnection(Datasource ds, Credential credential) throws DatasourceException, DriverException, ConnectionException;
	
	/**
	 * <VERY IMPORTANT> if a system does not rely on JDBC specification (example: Elasticsearch) then it must provide
	 * an implementation of java.sql.Connection itself using which it connects to its respective cluster.
	 * 
	 * @param ds
	 * @throws DatasourceException
	 * @throws DriverException
	 * @throws ConnectionException
	 */
	DatasourceConnection newConnection(Datasource ds) throws DatasourceException, DriverException, ConnectionException;
}
