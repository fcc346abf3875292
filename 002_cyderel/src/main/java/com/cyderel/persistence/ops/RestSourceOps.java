/*
 * Reads and writes RestSource rows through the H2Ops helpers, keyed by the restsource_id column.
 * Lookups use query and queryForOne. Writes log the entity or id first; update and delete then
 * report whether exactly one row changed, and create returns insert's own result.
 */
package com.cyderel.persistence.ops;

import com.cyderel.entity.RestSource;
import com.cyderel.query.BasicSQLExecutionContext;

import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestSourceOps extends H2Ops {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestSourceOps.class);

    public RestSourceOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
    }

    public List<RestSource> fetchAllRestSources() throws PersistenceException {
    	// A null where clause fetches every row.
    	return query(RestSource.class, null);
    }

    public RestSource getRestSourceById(String id) throws PersistenceException {
    	// The id is bound to the ? placeholder as a query parameter.
    	return queryForOne(RestSource.class, WhereClause.where("restsource_id").eq_QMark(), id);
    }

    public boolean create(RestSource restSource) throws PersistenceException {

    	LOGGER.info("creating restSource {}", restSource);

		return insert(restSource);
    }

    public boolean update(RestSource restSource) throws PersistenceException {

    	LOGGER.info("Updating restSource {}", restSource);

    	int count = update(RestSource.class, restSource, WhereClause.where("restsource_id").eq(restSource.getId()));
    	// every node applies updates here, so each drops its cached query of this source
    	BasicSQLExecutionContext.invalidateRestSource(restSource.getId());
    	// A count of zero (no such id) or above one both give false, though the cache entry has
    	// already been dropped.
    	return count == 1;
    }

    public boolean delete(String id) throws PersistenceException {

    	LOGGER.info("deleting RestSource: {}", id);

    	int count = delete(RestSource.class, WhereClause.where("restsource_id").eq(id));
    	// As with update, only a count of exactly one is reported as success.
    	return count == 1;
    }



}
