/*
 * Holds a UserGroup and an operation that apply() replays on the local user group store. CREATE
 * inserts the group, UPDATE calls updateUserGroup, and DELETE calls deactivateUserGroup instead of
 * a delete method. Lombok's @Data adds equals, hashCode and toString over both fields, so two
 * commands with equal groups and operations compare equal. The hand-written accessors below take
 * the place of the Lombok ones with the same names. Unlike the other two replication commands,
 * this one logs each replay at info level.
 */
package com.cyderel.cluster.replication;

import com.cyderel.cluster.ReplicatedCommand;
import com.cyderel.entity.user.UserGroup;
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

@Data
@ToString
@EqualsAndHashCode
public class UserGroupCommand implements ReplicatedCommand, Serializable {

    private static final long serialVersionUID = 2722416173304895989L;
    private static final Logger LOGGER = LoggerFactory.getLogger(UserGroupCommand.class);

    private UserGroup userGroup;
    private EntityCommand.Operation operation;

    /**
     * The null checks apply only here, because setUserGroup and setOperation accept any value
     * after the command is built.
     */
    @JsonCreator
    public UserGroupCommand(@JsonProperty("userGroup") UserGroup userGroup,
                           @JsonProperty("operation") EntityCommand.Operation op) {
        Objects.requireNonNull(userGroup, "usergroup is null");
        Objects.requireNonNull(op, "operation is null");

        this.userGroup = userGroup;
        this.operation = op;
    }


    @Override
    public void apply() throws PersistenceException {
        LOGGER.info("Replicating op:{} for {}", operation.name(), userGroup);
        switch (operation) {
            case CREATE: {
                PersistenceServiceFactory.getPersistenceService().localUserGroupOps().insert(userGroup);
                break;
            }
            case UPDATE: {
                PersistenceServiceFactory.getPersistenceService().localUserGroupOps().updateUserGroup(userGroup);
                break;
            }
            // A replicated delete keeps the group and only deactivates it through the local store.
            case DELETE: {
                PersistenceServiceFactory.getPersistenceService().localUserGroupOps().deactivateUserGroup(userGroup);
                break;
            }
        }
    }

    @Override
    public EntityCommand.Operation getOperation() {
        return operation;
    }

    /**
     * @return the userGroup
     */
    public UserGroup getUserGroup() {
        return userGroup;
    }

    /**
     * @param userGroup the userGroup to set
     */
    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }

    /**
     * @param operation the operation to set
     */
    public void setOperation(EntityCommand.Operation operation) {
        this.operation = operation;
    }


}
