/*
 * Replicates a REST source change between nodes: the source and its operation travel as JSON, and
 * apply() creates, updates or deletes it in the local REST source store.
 */
package com.cyderel.cluster.replication;

import com.cyderel.cluster.ReplicatedCommand;
import com.cyderel.entity.RestSource;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestSourceCommand implements ReplicatedCommand, Serializable {
    private static final long     serialVersionUID = -8392263917976180675L;
    private static final Logger   LOGGER = LoggerFactory.getLogger(RestSourceCommand.class);
            
    /**
     * Read and written under the JSON key "restSource", the same key the constructor takes.
     */
    @JsonProperty("restSource")
    private RestSource                  restSource;
    private EntityCommand.Operation     operation;

    @JsonCreator
    public RestSourceCommand(@JsonProperty("restSource") RestSource restSource, @JsonProperty("operation") EntityCommand.Operation op) {
        // Both arguments are required; a null fails construction with NullPointerException,
        // including when a frame is deserialised.
        Objects.requireNonNull(restSource, "restSource is null");
        Objects.requireNonNull(op, "operation is null");
        this.restSource = restSource;
        this.operation = op;
    }

    @Override
    public void apply() throws PersistenceException {
        // This command logs at debug rather than info, unlike the other replicated commands.
        LOGGER.debug("Replicating op:{} for restSource:{}", this.operation.name(), restSource);
        // Store failures are not caught here and leave apply() as PersistenceException.
        switch (operation) {
            case CREATE:
                PersistenceServiceFactory.getPersistenceService().localRestSourceOps().create(restSource);
                break;
            case UPDATE:
                PersistenceServiceFactory.getPersistenceService().localRestSourceOps().update(restSource);
                break;
            case DELETE:
                // Deletion is by id, so only the id of the carried source is used for DELETE.
                PersistenceServiceFactory.getPersistenceService().localRestSourceOps().delete(restSource.getId());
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
