/*
 * Sends UIWidget create, update and delete through the cluster as UIWidgetCommand objects rather
 * than writing them locally. Each method returns the replicator's result, and failures surface as
 * PersistenceException.
 */
package com.cyderel.persistence.ops;

import com.cyderel.cluster.replication.EntityCommand;
import com.cyderel.cluster.replication.UIWidgetCommand;
import com.cyderel.entity.UIWidget;

import org.h2.jdbcx.JdbcConnectionPool;

public class ReplicatingUIWidgetOps extends UIWidgetOps
	implements ReplicatingOps {


    public ReplicatingUIWidgetOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
	}

	@Override
    public boolean create(UIWidget widget) throws PersistenceException {
    	return replicateCommand(new UIWidgetCommand(widget, EntityCommand.Operation.CREATE));
    }


    @Override
    public boolean update(UIWidget widget) throws PersistenceException {
    	return replicateCommand(new UIWidgetCommand(widget, EntityCommand.Operation.UPDATE));
    }

    @Override
    public boolean delete(String id) throws PersistenceException {
    	// The widget is read by id so the DELETE command holds the whole entity.
    	return replicateCommand(new UIWidgetCommand(getWidgetById(id), EntityCommand.Operation.DELETE));
    }

}
