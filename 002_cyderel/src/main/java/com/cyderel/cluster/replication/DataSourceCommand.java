/*
 * Replicates a datasource change: the datasource and a CREATE, UPDATE or DELETE operation travel
 * as JSON, and apply() repeats the change on the local datasource store of the receiving node.
 */
package com.cyderel.cluster.replication;

import com.cyderel.cluster.ReplicatedCommand;
import com.cyderel.entity.datasource.Datasource;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceCommand implements ReplicatedCommand, Serializable {
    /**
     * Serial Version Id
     */
    private static final long     serialVersionUID = -1020124598474123207L;
    private static final Logger   LOGGER           = LoggerFactory.getLogger(DataSourceCommand.class);

    /**
     * Read and written under the JSON key "datasource", which matches the constructor parameter.
     */
    @JsonProperty("datasource")
    private Datasource                  datasource;
    private EntityCommand.Operation operation;

    @JsonCreator
    public DataSourceCommand(@JsonProperty("datasource") Datasource datasource,
                                 @JsonProperty("operation") EntityCommand.Operation op) {
        // A null datasource or operation fails construction with NullPointerException, so every
        // constructed command holds both.
        Objects.requireNonNull(datasource, "datasource is null");
        Objects.requireNonNull(op, "operation is null");
        this.datasource = datasource;
        this.operation = op;
    }

    @Override
    public void apply() throws PersistenceException {
        LOGGER.info("Replicating op:{} for user:{}", operation.name(), datasource);
        // Dispatch depends only on the operation: CREATE inserts, UPDATE updates and DELETE
        // removes by id. Store failures propagate as PersistenceException.
        switch (operation) {
            case CREATE:
                PersistenceServiceFactory.getPersistenceService().localDataSourceOps().insert(datasource);
                break;
            case UPDATE:
                PersistenceServiceFactory.getPersistenceService().localDataSourceOps().update(datasource);
                break;
            case DELETE:
                // Only the id is used for deletion; the other fields of the carried datasource are
                // ignored.
                PersistenceServiceFactory.getPersistenceService().localDataSourceOps().deleteDatasource(datasource.getId());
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
