/*
 * The blocking replication entry point that Ranger implements; true means the command was
 * replicated.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.replication.ReplicationException;

import java.util.concurrent.TimeoutException;

public interface Replicator {

    public boolean replicate(ReplicatedCommand command) throws TimeoutException, ReplicationException;

}
