/*
 * Stores and reads Audit records through H2Ops: all records, the records whose user_id column
 * matches, or one new record.
 */
package com.cyderel.persistence.ops;

import com.cyderel.entity.Audit;

import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditOps extends H2Ops {

	private static final Logger LOGGER = LoggerFactory.getLogger(AuditOps.class);

	public AuditOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
	}

	public List<Audit> fetchAllAudit() throws PersistenceException {
		return query(Audit.class, null);
	}

	public List<Audit> getAuditByUserId(String id) throws PersistenceException {
		LOGGER.trace("fetching audit details for user {}", id);
		return query(Audit.class, WhereClause.where("user_id").eq_QMark(), id);
	}

	public boolean save(Audit audit) throws PersistenceException {
		LOGGER.debug("creating user audit {}", audit);
		// Delegates to H2Ops.insert, which reports true only when exactly one row was inserted.
		return insert(audit);
	}
}
