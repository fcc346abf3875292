/*
 * Answers a replication request as a JSON frame by pairing a correlation id with a
 * ReplicationResult.
 */
package com.cyderel.cluster.replication;

import com.cyderel.cluster.JsonDataFrame;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ReplicationResponse implements JsonDataFrame {

    /**
     * Serial version Id
     */
    private static final long serialVersionUID = -2677957678134480661L;

    private String correlationId;
    private ReplicationResult result;

    /**
     * Jackson reads both values by key; nulls are stored as given, so either getter may return
     * null.
     */
    @JsonCreator
    public ReplicationResponse(@JsonProperty("correlationId") final String correlationId, @JsonProperty("result") final ReplicationResult result) {
        this.correlationId = correlationId;
        this.result = result;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public ReplicationResult getResult() {
        return result;
    }

}
