/*
 * A command whose apply does nothing and whose operation is null; it is one of the subtypes that
 * ReplicatedCommand can be read as.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.replication.EntityCommand;
import com.cyderel.persistence.ops.PersistenceException;

public class NullCommand implements ReplicatedCommand {

    @Override
    public void apply() throws PersistenceException {
    }

    @Override
    public EntityCommand.Operation getOperation() {
        return null;
    }
}
