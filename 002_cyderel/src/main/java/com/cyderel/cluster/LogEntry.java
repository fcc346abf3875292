/*
 * Pairs a replicated command with the term it was created in; ReplicatedLogStore stores these and
 * compares their terms before appending.
 */
package com.cyderel.cluster;

public class LogEntry {

    private int term;

    private ReplicatedCommand command;

    public LogEntry(int term, ReplicatedCommand command) {
        this.term = term;
        this.command = command;
    }

    @Override
    public String toString() {
        return "LogEntry(term=" + this.getTerm() + ", command=" + this.getCommand() + ")";
    }

    public int getTerm() {
        return term;
    }

    public ReplicatedCommand getCommand() {
        return command;
    }

}
