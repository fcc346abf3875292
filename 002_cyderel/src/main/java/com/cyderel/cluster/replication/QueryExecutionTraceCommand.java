/*
 * The trace and its operation travel together as JSON; on the receiving node, apply() creates the
 * trace for CREATE or removes it for DELETE, and passes the whole trace object in both cases
 * rather than an id.
 */
package com.cyderel.cluster.replication;

import com.cyderel.cluster.ReplicatedCommand;
import com.cyderel.entity.QueryExecutionTrace;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replicated query execution trace, applied through the local workspace operations.
 */
public class QueryExecutionTraceCommand implements ReplicatedCommand, Serializable {
    /**
     * Serial Version Id
     */
    private static final long     serialVersionUID = -7764149561728905497L;
    private static final Logger   LOGGER = LoggerFactory.getLogger(QueryExecutionTraceCommand.class);
            
    /**
     * Serialised under "trace", the same key the constructor reads.
     */
    @JsonProperty("trace")
    private QueryExecutionTrace         trace;
    /**
     * Written through getOperation() as "operation" and read back by the constructor.
     */
    private EntityCommand.Operation     operation;
    

    @JsonCreator
    public QueryExecutionTraceCommand(@JsonProperty("trace") QueryExecutionTrace trace,
                               @JsonProperty("operation") EntityCommand.Operation op) {
        // A null trace or operation fails with NullPointerException; the message refers to the
        // trace as "executionTrace".
        Objects.requireNonNull(trace, "executionTrace is null");
        Objects.requireNonNull(op, "operation is null");
        this.trace = trace;
        this.operation = op;
    }
    
    @Override
    public void apply() throws PersistenceException {
        LOGGER.info("Replicating op:{} for user:{}", operation.name(), trace);
        // UPDATE has no case and falls to default, so it is accepted at construction but apply()
        // ignores it, with no log line and no exception. Store failures in the other two cases
        // propagate as PersistenceException.
        switch (operation) {
            case CREATE:
                
                PersistenceServiceFactory.getPersistenceService().localWorkspaceOps().create(trace);
                break;
            case DELETE:
                PersistenceServiceFactory.getPersistenceService().localWorkspaceOps().delete(trace);
                break;
            default:
                break;
        }
    }

    @Override
    public EntityCommand.Operation getOperation() {
        return operation;
    }

}
