/*
 * Replicates one redaction policy change: the policy is carried under the JSON key "redactionRole"
 * together with a CREATE, UPDATE or DELETE operation, and apply() repeats that change on the local
 * redaction-policy store.
 */
package com.cyderel.cluster.replication;

import com.cyderel.cluster.ReplicatedCommand;
import com.cyderel.entity.policy.RedactionPolicy;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedactionRoleCommand implements ReplicatedCommand, Serializable {
    private static final long     serialVersionUID = 1176410516355793549L;
    private static final Logger   LOGGER           = LoggerFactory.getLogger(RedactionRoleCommand.class);


    /**
     * The constructor reads the same "redactionRole" key; changing one without the other stops
     * frames from being read between nodes.
     */
    @JsonProperty("redactionRole")
    private RedactionPolicy redactionRole;
    private EntityCommand.Operation       operation;

    @JsonCreator
    public RedactionRoleCommand(@JsonProperty("redactionRole") RedactionPolicy redactionRole,
                                 @JsonProperty("operation") EntityCommand.Operation op) {
        // Construction rejects a null policy or operation with NullPointerException, and this also
        // applies during JSON deserialisation.
        Objects.requireNonNull(redactionRole, "redactionRole is null");
        Objects.requireNonNull(op, "operation is null");
        this.redactionRole = redactionRole;
        this.operation = op;
    }

    @Override
    public void apply() throws PersistenceException {
        LOGGER.info("Replicating op:{} for user:{}", operation.name(), redactionRole);
        // CREATE inserts and UPDATE updates the whole policy; with the three current Operation
        // constants, the default branch is never reached.
        switch (operation) {
            case CREATE:
                PersistenceServiceFactory.getPersistenceService().localRedactionPolicyOps().insert(redactionRole);
                break;
            case UPDATE:
                PersistenceServiceFactory.getPersistenceService().localRedactionPolicyOps().update(redactionRole);
                break;
            case DELETE:
                // Deletion uses only the policy's id.
                PersistenceServiceFactory.getPersistenceService().localRedactionPolicyOps().deleteRedactionRole(redactionRole.getId());
                break;
            default:
                break;
        }
    }

    /**
     * Exposes the carried operation; it is also the getter through which the "operation" field is
     * written out.
     */
    @Override
    public EntityCommand.Operation getOperation() {
        return operation;
    }

}
