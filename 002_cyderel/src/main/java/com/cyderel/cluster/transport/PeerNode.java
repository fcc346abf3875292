package com.cyderel.cluster.transport;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Represents the node within the cluster. PeerNode extends
 * the base Endpoint with the host name of the node.
 * 
 *
 */
public class PeerNode extends Endpoint {

	private static final long serialVersionUID = 6238646969859817675L;

	private String host;
	
	@JsonCreator
	public PeerNode(@JsonProperty("ip") String ip, @JsonProperty("port") int port, @JsonProperty("host") String host) {
	
		super(ip, port);
		Objects.requireNonNull(host, "host is null");
		this.host = host;
	}
	
	/**
	 * Host is ignored: nodes with the same ip and port are equal even if their host names differ,
	 * in line with the inherited ip-only hashCode.
	 */
	@Override
	public boolean equals(Object obj) {

		return super.equals(obj);
	}

	@Override
	public String toString() {

		return this.host + "@" + super.toString();
	}
	
	public String getHost() {
		
		return this.host;
	}
}
