/*
 * Checked exception for cluster configuration failures, built from a message or a wrapped cause.
 */
package com.cyderel.cluster;

public class ClusterConfigurationException extends Exception {
	private static final long serialVersionUID = -5072848144209233137L;

	public ClusterConfigurationException(String msg) {
		super(msg);
	}
	
	public ClusterConfigurationException(Throwable cause) {
		super(cause);
	}
}
