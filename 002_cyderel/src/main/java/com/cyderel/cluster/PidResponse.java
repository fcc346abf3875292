package com.cyderel.cluster;

import com.cyderel.cluster.transport.Endpoint;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply to a PidRequest carrying the answering peer's endpoint. node is bound from the JSON
 * property "node".
 */
public class PidResponse implements JsonDataFrame {

    private static final long serialVersionUID = -2630841127905362518L;

    private Endpoint node;

    @JsonCreator
    public PidResponse(@JsonProperty("node") Endpoint node) {
        this.node = node;
    }

    @Override
    public String toString() {
        return "PidResponse(node=" + this.getNode() + ")";
    }

    public Endpoint getNode() {
        return node;
    }

}
