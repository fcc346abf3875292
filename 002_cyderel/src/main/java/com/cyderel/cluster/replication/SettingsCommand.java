/*
 * Carries a Settings entity and an operation so the pair can be sent as JSON or Java-serialized,
 * then replayed through apply() against the local settings store. The constructor rejects null for
 * both values, so apply() can switch on the operation without a null check. CREATE saves, UPDATE
 * updates, and DELETE throws a PersistenceException without touching storage.
 */
package com.cyderel.cluster.replication;

import com.cyderel.cluster.ReplicatedCommand;
import com.cyderel.entity.Settings;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class SettingsCommand implements ReplicatedCommand, Serializable {

    private static final long serialVersionUID = 3085024967317673673L;
    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsCommand.class);

    @JsonProperty("settings")
    private Settings settings;
    private EntityCommand.Operation operation;

    @JsonCreator
    public SettingsCommand(@JsonProperty("settings") Settings settings,
                                @JsonProperty("operation") EntityCommand.Operation op) {
        Objects.requireNonNull(settings, "operationalSettings is null");
        Objects.requireNonNull(op, "operation is null");

        this.settings = settings;
        this.operation = op;
    }

    @Override
    public void apply() throws PersistenceException {
        LOGGER.debug("Replicating op:{} for operationalSettings:{}", operation.name(), settings);
        switch (operation) {
            case CREATE: {
                PersistenceServiceFactory.getPersistenceService().localSettingsOps().save(settings);
                break;
            }
            case UPDATE: {
                PersistenceServiceFactory.getPersistenceService().localSettingsOps().update(settings);
                break;
            }
            // Replication cannot remove settings, so replaying a DELETE makes apply() throw this
            // exception.
            case DELETE: {
                throw new PersistenceException("DELETE operation not supported for OperationSettings entity");
            }
        }
    }

    @Override
    public EntityCommand.Operation getOperation() {
        return operation;
    }
}
