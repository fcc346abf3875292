/*
 * Holds whether a replication attempt succeeded plus a code that names the outcome; both values
 * are fixed at construction.
 */
package com.cyderel.cluster.replication;

/**
 * Result of a replication request
 */
public class ReplicationResult  {

    private boolean success;
    
    private ResultCode code;
    
    
    public ReplicationResult(final boolean success, final ResultCode code) {
        this.success = success;
        this.code = code;
    }

    @Override
    public String toString() {
        return "ReplicationResult(success=" + this.success + ", code=" + this.code + ")";
    }

    public boolean isSuccess() {
        return success;
    }

    public ResultCode getCode() {
        return code;
    }

    /**
     * Nothing ties the code to the success flag, so a result may pair true with any code.
     */
    public enum ResultCode {
        SUCCESS,
        FAILURE,
        NOT_LEADER,
        REPLICATION_TIMEOUT,
        REPLICATION_INTERRUPTED,
        LEADER_UNREACHABLE
    }

  
    /**
     * Leaves success false and code null.
     */
    public ReplicationResult() {
    }
}
