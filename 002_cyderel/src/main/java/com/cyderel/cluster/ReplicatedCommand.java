package com.cyderel.cluster;

import com.cyderel.cluster.replication.EntityCommand;
import com.cyderel.cluster.replication.UserCommand;
import com.cyderel.cluster.replication.UserGroupCommand;
import com.cyderel.persistence.ops.PersistenceException;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Jackson picks the subtype from which properties are present (DEDUCTION), so each listed command
 * needs a property set no other subtype shares.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({
    @JsonSubTypes.Type(UserGroupCommand.class),
    @JsonSubTypes.Type(UserCommand.class),
    @JsonSubTypes.Type(NullCommand.class) })
public interface ReplicatedCommand {


    public void apply() throws PersistenceException;


    public EntityCommand.Operation getOperation();
}
