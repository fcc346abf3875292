/*
 * Overrides the RedactionPolicyOps write methods so that creating, updating or deleting a
 * RedactionPolicy builds a RedactionRoleCommand with the matching operation and replicates it
 * across the cluster.
 */
package com.cyderel.persistence.ops;

import com.cyderel.cluster.replication.EntityCommand;
import com.cyderel.cluster.replication.RedactionRoleCommand;
import com.cyderel.entity.policy.RedactionPolicy;

import org.h2.jdbcx.JdbcConnectionPool;

public class ReplicatingRedactionRoleOps extends RedactionPolicyOps
	implements ReplicatingOps {


    public ReplicatingRedactionRoleOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
    }

    @Override
    public <T> boolean insert(T role) throws PersistenceException {
    	// The generic argument is cast to RedactionPolicy, so any other type fails with
    	// ClassCastException before replication.
    	return replicateCommand(new RedactionRoleCommand((RedactionPolicy) role, EntityCommand.Operation.CREATE));
    }


    @Override
    public boolean update(RedactionPolicy role) throws PersistenceException {
    	return replicateCommand(new RedactionRoleCommand(role, EntityCommand.Operation.UPDATE));
    }

    @Override
    public boolean deleteRedactionRole(String roleId) throws PersistenceException {
    	// The stored policy is fetched by id so the DELETE command holds the full entity.
    	return replicateCommand(new RedactionRoleCommand(getRedactionRole(roleId), EntityCommand.Operation.DELETE));
    }

}
