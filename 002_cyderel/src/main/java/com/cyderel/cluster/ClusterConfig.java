/*
 * Holds a cluster's name, its discovery type, the node set that type's provider reports, and the
 * majority size derived from that set. The no-argument constructor reads cluster.name and
 * cluster.discovery.type from Configuration and rejects a blank name. The other constructor takes
 * both values directly and does not check the name. Node queries work against the set fixed at
 * construction.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.transport.Endpoint;
import com.cyderel.common.config.Configuration;
import com.cyderel.common.util.StringUtil;
import com.cyderel.common.util.ToStringProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClusterConfig implements Serializable {
	private static final long	serialVersionUID = 6601277437427843145L;
	
	/** <b>cluster.name</b><br>
	 * The cluster name; must not be blank.
	 */
	@ToStringProperty
	private	String							name;
	
	/** <b>cluster.discovery.type = [STATIC | MULTICAST | NOMAD]</b><br>
	 * Discovery mechanism the nodes use to find each other.
	 */
	private DiscoveryType				disco;
	
	/** nodes reported by the discovery type's node provider */
	private Set<Endpoint>		allNodes;
	
	private Set<Endpoint>	failedNodes;
	
	/** number of nodes that make a majority of allNodes */
	private int majority;
	
	public ClusterConfig() throws ClusterConfigurationException {
		this.name = Configuration.instance().getString("cluster.name");
		
		if (StringUtil.isBlank(name))
			throw new ClusterConfigurationException("Cluster name is blank");
		
		String discovery = Configuration.instance().getString("cluster.discovery.type");
		// DiscoveryType.from throws IllegalArgumentException for an unsupported value, and that
		// exception is not wrapped in ClusterConfigurationException.
		this.disco	= DiscoveryType.from(discovery);
		
		this.allNodes = this.disco.getNodeProvider().nodes();
		// Integer division gives a strict majority: 5 nodes give 5/2+1 = 3, 4 nodes give 3, and an
		// empty set gives 1.
		this.majority = this.allNodes.size()/2 + 1;
	}

	public ClusterConfig(String name, DiscoveryType disco) throws ClusterConfigurationException {
		this.name = name;
		this.disco	= disco;
		this.allNodes = this.disco.getNodeProvider().nodes();
		this.majority = this.allNodes.size()/2 + 1;
	}
	
	public boolean hasOtherNodes(Endpoint pn) {   
		// Counts only other nodes. With {A, B}, A yields true; with {A}, A yields false; with {A},
		// an absent C yields true.
		return this.allNodes.contains(pn) ? this.allNodes.size() > 1 : this.allNodes.size() > 0;
	}
	
	public boolean hasNode(Endpoint pn) {
		return this.allNodes.contains(pn);
	}
	
	public List<Endpoint> getAllNodesCopy() {
		return new ArrayList<Endpoint>(this.allNodes);
	}

	/**
	 * Copies before removing, so the stored node set is left intact.
	 */
	public Set<Endpoint> getAllOtherNodesCopy(Endpoint pn) {
		Set<Endpoint> set = new HashSet<Endpoint>(this.allNodes);
		set.remove(pn);
		return set;
	}	
	
	@Override
	public String toString() {
		return "ClusterConfig(name=" + this.getName() + ", disco=" + this.getDisco() + ", allNodes=" + this.getAllNodes() + ", failedNodes=" 
				+ this.getFailedNodes()	+ ", majority=" + this.getMajority() + ")";
	}

	public String getName() {
		return name;
	}

	public DiscoveryType getDisco() {
		return disco;
	}

	public Set<Endpoint> getAllNodes() {
		return allNodes;
	}

	public Set<Endpoint> getFailedNodes() {
		return failedNodes;
	}

	public int getMajority() {
		return majority;
	}
}
