/*
 * Checked exception for node setup failures, built from a message or a wrapped cause.
 */
package com.cyderel.cluster;

public class ClusterNodeSetupException extends Exception {
	private static final long serialVersionUID = -5492311983578088364L;

	public ClusterNodeSetupException(Exception cause) {
		super(cause);
	}
	
	public ClusterNodeSetupException(String msg) {
		super(msg);
	}
}
