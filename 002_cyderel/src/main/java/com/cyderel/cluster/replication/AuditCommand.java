/*
 * Represents a replicated audit record: the audit entry and an operation travel as JSON, and
 * apply() saves the entry in the local audit store when the operation is CREATE.
 */
package com.cyderel.cluster.replication;

import com.cyderel.cluster.ReplicatedCommand;
import com.cyderel.entity.Audit;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditCommand implements ReplicatedCommand, Serializable {
    /**
     * Serial Version Id
     */
    private static final long   serialVersionUID = 4316568098235886282L;
    private static final Logger LOGGER           = LoggerFactory.getLogger(AuditCommand.class);

    /**
     * The entry is sent under the JSON key "audit", which matches the constructor parameter.
     */
    @JsonProperty("audit")
    private Audit                       audit;
    private EntityCommand.Operation operation;

    @JsonCreator
    public AuditCommand(@JsonProperty("audit") Audit audit,
                        @JsonProperty("operation") EntityCommand.Operation op) {
        // A null audit or operation throws NullPointerException, and this also applies during JSON
        // deserialisation.
        Objects.requireNonNull(audit, "audit is null");
        Objects.requireNonNull(op, "operation is null");
        this.audit = audit;
        this.operation = op;
    }

    @Override
    public void apply() throws PersistenceException {
        LOGGER.info("Replicating op:{} for user:{}", operation.name(), audit);
        // Audit entries are only ever added: UPDATE and DELETE reach the default branch, which
        // logs and returns without changing the store or throwing.
        switch (operation) {
            case CREATE:
                PersistenceServiceFactory.getPersistenceService().localAuditOps().save(audit);
                break;
            default:
                LOGGER.info("Unsupported command: {} for {}", operation.name(), audit);
                break;
        }
    }

    @Override
    public EntityCommand.Operation getOperation() {
        return operation;
    }

}
