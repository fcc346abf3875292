/*
 * Replicates User create, update and deactivation across the cluster. The user is wrapped in a
 * UserCommand and passed to replicateCommand instead of being written through UserOps.
 */
package com.cyderel.persistence.ops;

import com.cyderel.cluster.replication.EntityCommand;
import com.cyderel.cluster.replication.UserCommand;
import com.cyderel.entity.user.User;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Any create ,update or delete operation for {@link User} should go
 * through this class
 *
 */
public class ReplicatingUserOps extends UserOps
	implements ReplicatingOps {

    public ReplicatingUserOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
    }


    @Override
    public boolean create(User user) throws PersistenceException {
		return replicateCommand(new UserCommand(user, EntityCommand.Operation.CREATE));
    }


    @Override
    public boolean update(User user) throws PersistenceException {
    	return replicateCommand(new UserCommand(user, EntityCommand.Operation.UPDATE));
    }


    @Override
    public boolean deactivateUser(String userId) throws PersistenceException  {
    	// Deactivation loads the stored user by id and sends it as a DELETE command, so the
    	// replicated entity is the current record.
    	User user = getUserById(userId);
    	return replicateCommand(new UserCommand(user, EntityCommand.Operation.DELETE));

    }




}
