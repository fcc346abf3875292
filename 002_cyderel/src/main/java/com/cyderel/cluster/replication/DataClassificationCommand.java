/*
 * Replicates a data classification change between nodes: the classification and its operation
 * travel as JSON, and apply() performs the matching insert, update or delete on the local
 * classification store.
 */
package com.cyderel.cluster.replication;

import com.cyderel.cluster.ReplicatedCommand;
import com.cyderel.entity.policy.DataClassification;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataClassificationCommand implements ReplicatedCommand, Serializable {
    /**
     * Serial Version Id
     */
    private static final long     serialVersionUID = 8241746594365282014L;
    private static final Logger   LOGGER           = LoggerFactory.getLogger(DataClassificationCommand.class);

    /**
     * This key must stay equal to the constructor's "classification" property, or frames written
     * by one side cannot be read by the other.
     */
    @JsonProperty("classification")
    private DataClassification          classification;
    /**
     * Written through getOperation() as "operation" and read back by the constructor.
     */
    private EntityCommand.Operation operation;

    /**
     * The classification travels under the JSON key "classification", which no other command
     * uses. Both arguments are required, and a null raises NullPointerException.
     */
    @JsonCreator
    public DataClassificationCommand(@JsonProperty("classification") DataClassification metadata,
                                        @JsonProperty("operation") EntityCommand.Operation op) {
        Objects.requireNonNull(metadata, "metadata is null");
        Objects.requireNonNull(op, "operation is null");
        this.classification = metadata;
        this.operation = op;
    }

    /**
     * Persistence errors from the store are not caught here and reach the caller as
     * PersistenceException.
     */
    @Override
    public void apply() throws PersistenceException {
        LOGGER.info("Replicating op:{} for user:{}", operation.name(), classification);
        // Operation has exactly three constants, and each is handled by one store call; the
        // default branch changes nothing.
        switch (operation) {
            case CREATE:
                PersistenceServiceFactory.getPersistenceService().localDataClassificationOps().insert(classification);
                break;
            case UPDATE:
                PersistenceServiceFactory.getPersistenceService().localDataClassificationOps().update(classification);
                break;
            case DELETE:
                // Deletion is by id alone, taken from the carried classification, so only its id
                // is used for DELETE.
                PersistenceServiceFactory.getPersistenceService().localDataClassificationOps().delete(classification.getId());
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
