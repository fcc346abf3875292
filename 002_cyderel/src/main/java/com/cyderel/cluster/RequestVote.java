/*
 * A JSON frame a candidate sends to ask for a vote. It carries the candidate's endpoint, its term,
 * and the index and term of its last log entry; ReplicatedLogStore reports -1 for both when its
 * log is empty.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.transport.Endpoint;
import com.cyderel.cluster.transport.PeerNode;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RequestVote implements JsonDataFrame {

    private static final long serialVersionUID = -8570394480546431421L;


    private Endpoint candidate;

    private int term;

    private long lastLogIndex;

    private int lastLogTerm;

    /**
     * Jackson reads candidate as a PeerNode, which is stored as an Endpoint. The property names
     * match the getters, so the frame serializes and deserializes under the same names.
     */
    @JsonCreator
    public RequestVote(
        @JsonProperty("candidate") PeerNode candidate,
        @JsonProperty("term") int term,
        @JsonProperty("lastLogIndex") long lastLogIndex,
        @JsonProperty("lastLogTerm") int lastLogTerm) {
        this.candidate = candidate;
        this.term = term;
        this.lastLogIndex = lastLogIndex;
        this.lastLogTerm = lastLogTerm;
    }

    @Override
    public String toString() {
        return "RequestVote(candidate=" + this.getCandidate() + ", term=" + this.getTerm()
            + ", lastLogIndex=" + this.getLastLogIndex() + ", lastLogTerm=" + this.getLastLogTerm()
            + ")";
    }

    public Endpoint getCandidate() {
        return candidate;
    }

    public int getTerm() {
        return term;
    }

    public long getLastLogIndex() {
        return lastLogIndex;
    }

    public int getLastLogTerm() {
        return lastLogTerm;
    }

}
