/*
 * Mixin that sends a ReplicatedCommand to the runtime's cluster replicator. It turns replication
 * and timeout failures into PersistenceException, so implementing ops classes expose only that
 * exception type.
 */
package com.cyderel.persistence.ops;

import com.cyderel.bootstrap.Cyderel;
import com.cyderel.cluster.ReplicatedCommand;
import com.cyderel.cluster.replication.ReplicationException;

import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ReplicatingOps {

	static final Logger LOGGER = LoggerFactory.getLogger(ReplicatingOps.class);

	default boolean replicate(ReplicatedCommand command) throws TimeoutException, ReplicationException {
		// The replicator is looked up through Cyderel.getRuntime() on every call rather than held
		// in a field.
		return Cyderel.getRuntime().getClusterReplicator().replicate(command);
	}

	/**
	 * Both failure kinds are logged and rethrown with the original as cause, while a false result
	 * from the replicator passes straight through as the return value.
	 */
	default boolean replicateCommand(ReplicatedCommand command) throws PersistenceException {
		try {
			return replicate(command);
		} catch (ReplicationException e) {
			LOGGER.error("Failed to replicate command:{}:{}",command, e.getMessage());
			throw new PersistenceException("Replication failure", e);
		} catch (TimeoutException e) {
			LOGGER.error("Replication timedout for command:{}", command);
			throw new PersistenceException("Replication could not finish in time", e);
		}
	}

}
