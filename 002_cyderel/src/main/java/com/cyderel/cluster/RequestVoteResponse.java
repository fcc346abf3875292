/*
 * Carries one node's answer to a vote request as a JSON frame: the voting endpoint, a term and
 * whether the vote was granted.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.transport.Endpoint;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class RequestVoteResponse implements JsonDataFrame {
    /**
     * Serial version id
     */
    private static final long serialVersionUID = 2081626168231755877L;
    
    @Getter
    @Setter
    private Endpoint           voter; 
    @Getter
    @Setter
    private int           term; 
    @Getter
    @Setter
    private boolean           voteGranted;
    
    /**
     * Jackson builds instances through this constructor and matches each argument to the JSON key
     * of the same name; this is the only constructor declared.
     */
    @JsonCreator
    public RequestVoteResponse(@JsonProperty("voter")final Endpoint voter,
                               @JsonProperty("term")final int term,
                               @JsonProperty("voteGranted")final boolean voteGranted) {
        this.voter = voter;
        this.term = term;
        this.voteGranted = voteGranted;
    }
}
