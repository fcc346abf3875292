/*
 * Replaces the local save and update of Settings with replicated SettingsCommand objects. save
 * maps to CREATE and update maps to UPDATE, and each returns the replicator's result.
 */
package com.cyderel.persistence.ops;

import com.cyderel.cluster.replication.EntityCommand;
import com.cyderel.cluster.replication.SettingsCommand;
import com.cyderel.entity.Settings;

import org.h2.jdbcx.JdbcConnectionPool;

public class ReplicatingSettingsOps extends SettingsOps
	implements ReplicatingOps {


    public ReplicatingSettingsOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
    }

    @Override
    public boolean save(Settings s) throws PersistenceException {
    	return replicateCommand(new SettingsCommand(s, EntityCommand.Operation.CREATE));
    }


    @Override
    public boolean update(Settings s) throws PersistenceException {
    	return replicateCommand(new SettingsCommand(s, EntityCommand.Operation.UPDATE));
    }

}
