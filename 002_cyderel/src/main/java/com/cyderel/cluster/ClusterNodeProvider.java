/*
 * Source of the cluster's endpoint set, with a shared constant transport port.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.transport.Endpoint;

import java.util.Set;

public interface ClusterNodeProvider {
	public final int TRANSPORT_PORT = 9007;
	
	Set<Endpoint> nodes() throws ClusterConfigurationException;
	
}
