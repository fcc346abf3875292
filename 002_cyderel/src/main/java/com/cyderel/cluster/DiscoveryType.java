package com.cyderel.cluster;

import com.cyderel.cluster.transport.MulticastNodeProvider;
import com.cyderel.cluster.transport.NomadNodeProvider;
import com.cyderel.common.util.StringUtil;

/**
 * Discovery mechanism the nodes use to find each other; each type supplies the provider of the cluster's nodes.
 */
public enum DiscoveryType {
	STATIC(new StaticNodeProvider()),
	MULTICAST(new MulticastNodeProvider()),
	NOMAD(new NomadNodeProvider());
	
	private ClusterNodeProvider nodeProvider;
	
	DiscoveryType(ClusterNodeProvider provider) {
		this.nodeProvider	= provider;
	}
	
	public static final DiscoveryType from(String val) {
		for (DiscoveryType type : DiscoveryType.values()) {
			if (StringUtil.safeEquals(val, type.name())) return type;
		}
		throw new IllegalArgumentException("Unsupported discovery type:" + val);
	}
	
	public ClusterNodeProvider getNodeProvider() {
		return this.nodeProvider;
	}
}
