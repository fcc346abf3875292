/*
 * Reads, updates and deletes Datasource rows through H2Ops, matching single records on the
 * datasource_id column.
 */
package com.cyderel.persistence.ops;

import com.cyderel.entity.datasource.Datasource;

import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasourceOps extends H2Ops {

	private static final Logger LOGGER = LoggerFactory.getLogger(DatasourceOps.class);

	public DatasourceOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
	}

	public List<Datasource> fetchAllDataSources() throws PersistenceException {
		return this.query(Datasource.class, null);
	}

	public boolean deleteDatasource(String dsId) throws PersistenceException {
		LOGGER.info("deleting datasource {}", dsId);
		int count = this.delete(Datasource.class, WhereClause.where("datasource_id").eq_QMark(), dsId);
		// An unknown id deletes nothing and yields false, as does a delete that touches more than
		// one row.
		return count == 1;
	}

	public Datasource getDatasource(String datasourceId) throws PersistenceException {
		return this.queryForOne(Datasource.class, WhereClause.where("datasource_id").eq_QMark(), datasourceId);
	}

	public boolean update(Datasource ds) throws PersistenceException {
		LOGGER.debug("updating datasource {}", ds);
		// ds.getId() binds to the where-clause placeholder, after all the set-clause values that
		// H2Ops builds from the object.
		int count = this.update(Datasource.class, ds, WhereClause.where("datasource_id").eq_QMark(), ds.getId());
		return count == 1;
	}

}
