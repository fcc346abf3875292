/*
 * Turns a datasource id into a connection factory for the nested pool: the id is looked up through
 * the persistence service and, when found, wrapped in a DelegatingConnectionFactory.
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

public class DelegatingConnectionFactoryProvider implements NestedPool.PoolableObjectFactoryProvider<String, DelegatingConnection<DatasourceConnection>> {

	private static final Logger LOGGER = LoggerFactory.getLogger(DelegatingConnectionFactoryProvider.class);

	@Override
	public SupplierWithThrows<DelegatingConnection<DatasourceConnection>> getFactory(String key) {

		Objects.requireNonNull(key, "datasource id is null");

		try {
			Datasource ds = PersistenceServiceFactory.getPersistenceService().dataSourceOps().getDatasource(key);
			// An unknown id yields a null factory rather than an exception.
			if (ds == null) {
				LOGGER.info("Datasource with id: {} not found", key);
				return null;
			}

			return new DelegatingConnectionFactory(ds);
		}
		catch (PersistenceException e) {
			// Persistence failures are rethrown as the unchecked ApplicationException, since
			// getFactory declares no checked exceptions.
			LOGGER.error("Unexpected exception caught while retrieving datasource:{}", e.getMessage());
			throw new ApplicationException(e);
		}
	}
}
