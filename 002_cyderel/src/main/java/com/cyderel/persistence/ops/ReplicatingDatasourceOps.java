/*
 * Turns datasource create, update and delete calls into DataSourceCommand objects tagged CREATE,
 * UPDATE or DELETE. Each is handed to the cluster replicator through
 * ReplicatingOps.replicateCommand instead of going through the inherited DatasourceOps write
 * paths. The boolean returned is whatever the replicator reports.
 */
package com.cyderel.persistence.ops;

import com.cyderel.cluster.replication.DataSourceCommand;
import com.cyderel.cluster.replication.EntityCommand;
import com.cyderel.entity.datasource.Datasource;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Any create ,update or delete operation for {@link Datasource} should go
 * through this class
 *
 */
public class ReplicatingDatasourceOps extends DatasourceOps
	implements ReplicatingOps {


    public ReplicatingDatasourceOps(JdbcConnectionPool h2ConPool) {
    	super(h2ConPool);
    }

    @Override
    public <T> boolean insert(T datasource) throws PersistenceException {
    	// The generic argument is cast to Datasource, so any other type throws ClassCastException
    	// before anything is replicated.
    	return replicateCommand(new DataSourceCommand((Datasource) datasource, EntityCommand.Operation.CREATE));
    }

    @Override
    public boolean update(Datasource datasource) throws PersistenceException  {
    	return replicateCommand(new DataSourceCommand(datasource, EntityCommand.Operation.UPDATE));
    }

    @Override
    public boolean deleteDatasource(String dsId) throws PersistenceException {
    	// The stored record is loaded by id first, so the DELETE command carries the whole
    	// Datasource and not just its id.
    	return replicateCommand(new DataSourceCommand(getDatasource(dsId), EntityCommand.Operation.DELETE));
    }

}
