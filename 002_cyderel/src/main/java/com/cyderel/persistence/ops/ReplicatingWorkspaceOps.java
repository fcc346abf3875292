/*
 * Overrides only create, so a QueryExecutionTrace is saved by replicating a CREATE
 * QueryExecutionTraceCommand. All other WorkspaceOps methods are inherited unchanged.
 */
package com.cyderel.persistence.ops;

import com.cyderel.cluster.replication.EntityCommand;
import com.cyderel.cluster.replication.QueryExecutionTraceCommand;
import com.cyderel.entity.QueryExecutionTrace;

import org.h2.jdbcx.JdbcConnectionPool;

public class ReplicatingWorkspaceOps extends WorkspaceOps
	implements ReplicatingOps {


    public ReplicatingWorkspaceOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
	}

	@Override
	public boolean create(QueryExecutionTrace trace) throws PersistenceException {
    	return replicateCommand(new QueryExecutionTraceCommand(trace, EntityCommand.Operation.CREATE));
    }

}
