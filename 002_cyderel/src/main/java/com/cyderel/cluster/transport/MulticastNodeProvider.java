package com.cyderel.cluster.transport;

import com.cyderel.cluster.ClusterConfigurationException;
import com.cyderel.cluster.ClusterNodeProvider;

import java.util.Set;

/**
 * Node provider for multicast based discovery. It currently provides
 * no nodes and returns null.
 * 
 *
 */
public class MulticastNodeProvider implements ClusterNodeProvider {

	@Override
	public Set<Endpoint> nodes() throws ClusterConfigurationException {

		// Returns null, not an empty set, so callers must check for null.
		return null;
	}

}
