/*
 * Common type of everything the replicated log carries: a command that applies itself to
 * persistence and names its operation. It is serialized polymorphically so that commands can
 * travel inside replication frames.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.replication.AccessPolicyCommand;
import com.cyderel.cluster.replication.AuditCommand;
import com.cyderel.cluster.replication.DataClassificationCommand;
import com.cyderel.cluster.replication.DataSourceCommand;
import com.cyderel.cluster.replication.EntityCommand;
import com.cyderel.cluster.replication.QueryExecutionTraceCommand;
import com.cyderel.cluster.replication.RedactionRoleCommand;
import com.cyderel.cluster.replication.RestSourceCommand;
import com.cyderel.cluster.replication.SettingsCommand;
import com.cyderel.cluster.replication.UIWidgetCommand;
import com.cyderel.cluster.replication.UserCommand;
import com.cyderel.cluster.replication.UserGroupCommand;
import com.cyderel.persistence.ops.PersistenceException;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * DEDUCTION writes no type id, so Jackson picks the subtype whose properties match the JSON. Each
 * listed class therefore needs a property set that no other listed class has, and a new command
 * type must be added to this list.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({
    @JsonSubTypes.Type(UserGroupCommand.class),
    @JsonSubTypes.Type(UserCommand.class),
    @JsonSubTypes.Type(AccessPolicyCommand.class),
    @JsonSubTypes.Type(AuditCommand.class),
    @JsonSubTypes.Type(DataClassificationCommand.class),
    @JsonSubTypes.Type(DataSourceCommand.class),
    @JsonSubTypes.Type(QueryExecutionTraceCommand.class),
    @JsonSubTypes.Type(RedactionRoleCommand.class),
    @JsonSubTypes.Type(RestSourceCommand.class),
    @JsonSubTypes.Type(SettingsCommand.class),
    @JsonSubTypes.Type(UIWidgetCommand.class),
    @JsonSubTypes.Type(NullCommand.class) })
public interface ReplicatedCommand {


    // ReplicatedLogStore.commit calls this for each committed entry; if it throws, commit logs the
    // error and still counts the entry as applied.
    public void apply() throws PersistenceException;


    public EntityCommand.Operation getOperation();
}
