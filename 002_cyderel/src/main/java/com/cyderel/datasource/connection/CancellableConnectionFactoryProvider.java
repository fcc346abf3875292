/*
 * Turns a datasource id into a connection factory for the nested pool by looking the datasource up
 * in persistence and binding a CancellableConnectionFactory to it. A null id fails at once, and an
 * unknown id yields null instead of a factory.
 */
package com.cyderel.datasource.connection;

import com.cyderel.common.ApplicationException;
import com.cyderel.common.lang.SupplierWithThrows;
import com.cyderel.entity.datasource.Datasource;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancellableConnectionFactoryProvider implements NestedPool.PoolableObjectFactoryProvider<String, CancellableConnection<DatasourceConnection>> {
	private static final Logger LOGGER = LoggerFactory.getLogger(CancellableConnectionFactoryProvider.class);

	@Override
	public SupplierWithThrows<CancellableConnection<DatasourceConnection>> getFactory(final String key) {
		Objects.requireNonNull(key, "datasource id is null");
		try {
			Datasource ds = PersistenceServiceFactory.getPersistenceService()
					.dataSourceOps().getDatasource(key);
			if (ds == null) {
				LOGGER.info("Datasource with id: {} not found", key);
				return null; }
			
			return new CancellableConnectionFactory(ds);}
		
		catch (PersistenceException e) {
			LOGGER.error("Unexpected exception caught while retrieving datasource:{}", e.getMessage());
			// The checked persistence failure is rethrown unchecked, because getFactory declares
			// no exceptions.
			throw new ApplicationException(e);}}
}
