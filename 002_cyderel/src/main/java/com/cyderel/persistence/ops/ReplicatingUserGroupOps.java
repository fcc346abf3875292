/*
 * Routes user group writes through cluster replication. insert, updateUserGroup and
 * deactivateUserGroup each wrap the group in a UserGroupCommand marked CREATE, UPDATE or DELETE
 * and hand it to replicateCommand, logging the group first.
 */
package com.cyderel.persistence.ops;

import com.cyderel.cluster.replication.EntityCommand;
import com.cyderel.cluster.replication.UserGroupCommand;
import com.cyderel.entity.user.UserGroup;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Any create ,update or delete operation for {@link UserGroup} should go
 * through this class
 *
 */
public class ReplicatingUserGroupOps extends UserGroupOps
	implements ReplicatingOps {

	/**
	 * This field hides the LOGGER constant inherited from ReplicatingOps, so the log lines below
	 * are tagged with this class; replicateCommand still logs through the interface's logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ReplicatingUserGroupOps.class);

    public ReplicatingUserGroupOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
    }


    @Override
    public <T> boolean insert(T group) throws PersistenceException{

    	LOGGER.debug("Replicating CREATE OP for userGroup :{}", group);

		// The cast means a non-UserGroup argument throws ClassCastException after the debug line
		// has been logged.
		return replicateCommand(new UserGroupCommand((UserGroup) group, EntityCommand.Operation.CREATE));
    }


    @Override
    public boolean updateUserGroup(UserGroup group) throws PersistenceException{

    	LOGGER.trace("Replicating UPDATE OP for userGroup :{}", group);

		return replicateCommand(new UserGroupCommand(group, EntityCommand.Operation.UPDATE));
    }


    @Override
    public boolean deactivateUserGroup(UserGroup group) throws PersistenceException {

    	LOGGER.trace("Replicating DELETE OP for userGroup :{}", group);

    	// Deactivation is replicated as a DELETE operation, and the command carries the group
    	// object passed in rather than a reloaded copy.
    	return replicateCommand(new UserGroupCommand(group, EntityCommand.Operation.DELETE));
    }




}
