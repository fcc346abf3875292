package com.cyderel.cluster.replication;

/**
 * A command could not be replicated to the cluster.
 */
public class ReplicationException extends Exception {
	private static final long serialVersionUID = -3183646917238764190L;

	public ReplicationException(String msg) {
		super(msg);
	}

	public ReplicationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
