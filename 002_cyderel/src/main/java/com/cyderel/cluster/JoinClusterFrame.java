/*
 * Data frame with the joining peer, its cluster config and join time; Lombok generates the
 * accessors.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.transport.PeerNode;

import lombok.Data;

@Data public class JoinClusterFrame implements DataFrame {
	private static final long serialVersionUID = 4164426497326119084L;
	private PeerNode source;
	private ClusterConfig cluster;
	private long joinTime;
}
