/*
 * Routes DataClassification creates, updates and deletes through replicateCommand as
 * DataClassificationCommand objects instead of writing directly; reads are inherited unchanged.
 */
package com.cyderel.persistence.ops;

import com.cyderel.cluster.replication.DataClassificationCommand;
import com.cyderel.cluster.replication.EntityCommand;
import com.cyderel.entity.policy.DataClassification;

import org.h2.jdbcx.JdbcConnectionPool;

public class ReplicatingDataClassificationOps extends DataClassificationOps implements ReplicatingOps {

	public ReplicatingDataClassificationOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
	}

	@Override
	public <T> boolean insert(T dc) throws PersistenceException {
		// Any argument that is not a DataClassification fails the cast with ClassCastException.
		return replicateCommand(
				new DataClassificationCommand((DataClassification) dc, EntityCommand.Operation.CREATE));
	}

	@Override
	public boolean update(DataClassification dc) throws PersistenceException {
		return replicateCommand(new DataClassificationCommand(dc, EntityCommand.Operation.UPDATE));
	}

	@Override
	public boolean delete(String id) throws PersistenceException {
		// Fetches the current classification by id so the delete command holds the full record, or
		// null when no row has that id.
		return replicateCommand(
				new DataClassificationCommand(getDataClassification(id), EntityCommand.Operation.DELETE));
	}

}
