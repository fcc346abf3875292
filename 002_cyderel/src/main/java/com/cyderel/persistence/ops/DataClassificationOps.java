/*
 * Provides lookups and changes for DataClassification rows through H2Ops. Single records are
 * selected by classification_id; lists are selected by datasource_id, optionally together with
 * schema.
 */
package com.cyderel.persistence.ops;

import com.cyderel.entity.policy.DataClassification;

import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;

public class DataClassificationOps extends H2Ops {

	public DataClassificationOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
	}

	public List<DataClassification> fetchAllDataClassifications() throws PersistenceException {
		return this.query(DataClassification.class, null);
	}

	public DataClassification getDataClassification(String id) throws PersistenceException {
		// Returns the first match or null; the list overload below takes a datasource and a schema
		// instead of an id.
		return this.queryForOne(DataClassification.class, WhereClause.where("classification_id").eq_QMark(), id);
	}

	public List<DataClassification> getDataClassificationForDS(String datasourceId) throws PersistenceException {
		return this.query(DataClassification.class, WhereClause.where("datasource_id").eq_QMark(), datasourceId);
	}

	public List<DataClassification> getDataClassification(String datasourceId, String schema)
			throws PersistenceException {
		return this.query(DataClassification.class,
				WhereClause.where("datasource_id").eq_QMark().and("schema").eq_QMark(), datasourceId, schema);
	}

	public boolean update(DataClassification dc) throws PersistenceException {
		// True only if exactly one row matched the id.
		return this.update(DataClassification.class, dc, WhereClause.where("classification_id").eq_QMark(), dc.getId()) == 1;
	}

	public boolean delete(String id) throws PersistenceException {
		return this.delete(DataClassification.class, WhereClause.where("classification_id").eq_QMark(), id) == 1;
	}
}
