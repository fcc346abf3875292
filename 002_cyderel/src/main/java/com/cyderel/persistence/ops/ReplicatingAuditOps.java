/*
 * Turns each audit save into an AuditCommand with CREATE, hands it to replicateCommand and returns
 * the result; fetching audits still uses the inherited queries.
 */
package com.cyderel.persistence.ops;

import com.cyderel.cluster.replication.AuditCommand;
import com.cyderel.cluster.replication.EntityCommand;
import com.cyderel.entity.Audit;

import org.h2.jdbcx.JdbcConnectionPool;

public class ReplicatingAuditOps extends AuditOps implements ReplicatingOps {

	public ReplicatingAuditOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
	}

	@Override
	public boolean save(Audit audit) throws PersistenceException {
		return replicateCommand(new AuditCommand(audit, EntityCommand.Operation.CREATE));
	}

}
