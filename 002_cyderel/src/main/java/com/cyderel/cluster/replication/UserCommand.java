/*
 * Carries one user write between cluster nodes and replays it locally. apply passes the whole user
 * to the local user operations for CREATE and UPDATE, and only its id for DELETE. The constructor
 * is also Jackson's entry point, so user and operation are non-null after construction or
 * deserialization, though the lombok setters can change them later.
 */
package com.cyderel.cluster.replication;

import com.cyderel.cluster.ReplicatedCommand;
import com.cyderel.entity.user.User;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replicates a user write. Equality and hashing cover user and operation.
 */
@Data
@ToString
@EqualsAndHashCode
public class UserCommand implements ReplicatedCommand, Serializable {

    private static final long serialVersionUID = -4786339012937519206L;
    private static final Logger LOGGER = LoggerFactory.getLogger(UserCommand.class);

    private User user;
    private EntityCommand.Operation operation;

    @JsonCreator
    public UserCommand(@JsonProperty("user") User user,
                       @JsonProperty("operation") EntityCommand.Operation op) {
        // A frame missing user or operation fails here with NullPointerException instead of
        // reaching apply.
        Objects.requireNonNull(user, "user is null");
        Objects.requireNonNull(op, "operation is null");

        this.user = user;
        this.operation = op;
    }

    /**
     * DELETE deactivates the user by id rather than removing the row.
     */
    @Override
    public void apply() throws PersistenceException {
        LOGGER.info("Replicating op:{} for {}", operation.name(), user);
        // Any other operation constant does nothing and logs only the line above.
        switch (operation) {
            case CREATE:
                PersistenceServiceFactory.getPersistenceService().localUserOps().create(user);
                break;
            case UPDATE:
                PersistenceServiceFactory.getPersistenceService().localUserOps().update(user);
                break;
            case DELETE:
                // PersistenceException from any branch propagates to the caller of apply.
                PersistenceServiceFactory.getPersistenceService().localUserOps().deactivateUser(user.getId());
                break;
            default:
                break;
        }
    }
}
