/*
 * Defines the three kinds of change a replicated entity command can carry.
 */
package com.cyderel.cluster.replication;

public interface EntityCommand {
    public enum Operation {
        CREATE,
        UPDATE,
        DELETE
    }
}
