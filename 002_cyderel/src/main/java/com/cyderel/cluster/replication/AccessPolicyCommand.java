/*
 * Represents one replicated change to an access policy: the policy and a CREATE, UPDATE or DELETE
 * operation travel together as JSON, and apply() repeats that operation against the local
 * access-policy store on the receiving node.
 */
package com.cyderel.cluster.replication;

import com.cyderel.cluster.ReplicatedCommand;
import com.cyderel.entity.policy.AccessPolicy;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessPolicyCommand implements ReplicatedCommand, Serializable {

    /**
     * Serial Version Id
     */
    private static final long     serialVersionUID = -7191359773361693908L;
    private static final Logger   LOGGER           = LoggerFactory.getLogger(AccessPolicyCommand.class);

    /**
     * Serialised under the key "accessRole", not "accessPolicy"; the constructor reads the same
     * key, so the two must change together.
     */
    @JsonProperty("accessRole")
    private AccessPolicy                accessPolicy;
    /**
     * Written through getOperation() and read back through the constructor's "operation"
     * parameter.
     */
    private EntityCommand.Operation operation;

    @JsonCreator
    public AccessPolicyCommand(@JsonProperty("accessRole") AccessPolicy accessRole,
                                 @JsonProperty("operation") EntityCommand.Operation op) {
        // Both arguments are required; a null from the caller or from the JSON fails construction
        // with NullPointerException.
        Objects.requireNonNull(accessRole, "accessRole is null");
        Objects.requireNonNull(op, "operation is null");
        this.accessPolicy = accessRole;
        this.operation = op;
    }

    @Override
    public void apply() throws PersistenceException {
        LOGGER.info("Replicating op:{} for user:{}", operation.name(), accessPolicy);
        switch (operation) {
            case CREATE:
                PersistenceServiceFactory.getPersistenceService().localAccessPolicyOps().insert(accessPolicy);
                break;
            case UPDATE:
                PersistenceServiceFactory.getPersistenceService().localAccessPolicyOps().update(accessPolicy);
                break;
            case DELETE:
                // Deletion uses only the policy's id, so the other fields of the carried policy do
                // not matter for DELETE.
                PersistenceServiceFactory.getPersistenceService().localAccessPolicyOps().deleteAccessRole(accessPolicy.getId());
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
