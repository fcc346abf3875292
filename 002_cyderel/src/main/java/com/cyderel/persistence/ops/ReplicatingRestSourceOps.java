/*
 * Routes RestSource create, update and delete through cluster replication. Each overridden method
 * wraps the entity in a RestSourceCommand tagged CREATE, UPDATE or DELETE and returns the
 * replicator's boolean.
 */
package com.cyderel.persistence.ops;

import com.cyderel.cluster.replication.EntityCommand;
import com.cyderel.cluster.replication.RestSourceCommand;
import com.cyderel.entity.RestSource;

import org.h2.jdbcx.JdbcConnectionPool;

public class ReplicatingRestSourceOps extends RestSourceOps
	implements ReplicatingOps {


    public ReplicatingRestSourceOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
    }

    @Override
    public boolean create(RestSource restsrc) throws PersistenceException {
    	return replicateCommand(new RestSourceCommand(restsrc, EntityCommand.Operation.CREATE));
    }


    @Override
    public boolean update(RestSource restsrc) throws PersistenceException {
    	return replicateCommand(new RestSourceCommand(restsrc, EntityCommand.Operation.UPDATE));
    }

    @Override
    public boolean delete(String restsrcId) throws PersistenceException {
    	// Delete loads the existing RestSource by id first, because the command carries an entity
    	// rather than an id.
    	return replicateCommand(new RestSourceCommand(getRestSourceById(restsrcId), EntityCommand.Operation.DELETE));
    }

}
