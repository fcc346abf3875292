/*
 * A JSON frame that asks a peer for its process id. It carries the sender's endpoint, which the
 * Jackson creator reads back from the node property.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.transport.Endpoint;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PidRequest implements JsonDataFrame {

    private static final long serialVersionUID = 8740014478434513363L;

    private Endpoint node;

    @JsonCreator
    public PidRequest(@JsonProperty("node") Endpoint node) {
        this.node = node;
    }

    @Override
    public String toString() {
        return "PidRequest(node=" + this.getNode() + ")";
    }

    public Endpoint getNode() {
        return node;
    }

}
