/*
 * Wraps one replicated command for sending between nodes as a JSON frame, together with the
 * sending endpoint and a correlation id, the same kind of id that ReplicationResponse carries.
 */
package com.cyderel.cluster.replication;

import com.cyderel.cluster.JsonDataFrame;
import com.cyderel.cluster.ReplicatedCommand;
import com.cyderel.cluster.transport.Endpoint;
import com.cyderel.common.util.UUIDGenerator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ReplicationRequest implements JsonDataFrame {
    /**
     * Serial Version Id
     */
    private static final long       serialVersionUID = -1761113027738978987L;

    private String          correlationId;

    private ReplicatedCommand command;
    
    private Endpoint              source;

    /**
     * Used when creating a new request: it generates a fresh correlation id through UUIDGenerator.
     */
    public ReplicationRequest(final ReplicatedCommand command, Endpoint source) {
        this(UUIDGenerator.uuid(),command, source);
    }
   
    /**
     * Jackson uses this constructor when reading a frame; the id is kept as received, and none of
     * the arguments is checked for null.
     */
    @JsonCreator
    public ReplicationRequest(@JsonProperty("correlationId") final String correlationId,
            @JsonProperty("command") final ReplicatedCommand command, @JsonProperty("source") Endpoint source) {
        this.correlationId = correlationId;
        this.command = command;
        this.source = source;
    }
    
    public String getCorrelationId() {
        return correlationId;
    }

    public ReplicatedCommand getCommand() {
        return command;
    }

    public Endpoint getSource() {
        return source;
    }

   

   

  
}
