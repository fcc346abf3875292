/*
 * Overrides the write paths of AccessPolicyOps so that each create, update and delete becomes an
 * AccessPolicyCommand passed to replicateCommand; reads are inherited.
 */
package com.cyderel.persistence.ops;

import com.cyderel.cluster.replication.AccessPolicyCommand;
import com.cyderel.cluster.replication.EntityCommand;
import com.cyderel.entity.policy.AccessPolicy;

import org.h2.jdbcx.JdbcConnectionPool;

public class ReplicatingAccessRoleOps extends AccessPolicyOps implements ReplicatingOps {

	public ReplicatingAccessRoleOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
	}

	@Override
	public <T> boolean insert(T policy) throws PersistenceException {
		// The cast throws ClassCastException for any object that is not an AccessPolicy.
		return replicateCommand(new AccessPolicyCommand((AccessPolicy) policy, EntityCommand.Operation.CREATE));
	}

	@Override
	public boolean update(AccessPolicy policy) throws PersistenceException {
		return replicateCommand(new AccessPolicyCommand(policy, EntityCommand.Operation.UPDATE));
	}

	@Override
	public boolean deleteAccessRole(String roleId) throws PersistenceException {
		// The stored policy is read first so the command carries the whole entity; an unknown id
		// yields a null policy.
		return replicateCommand(new AccessPolicyCommand(getAccessRole(roleId), EntityCommand.Operation.DELETE));
	}

}
