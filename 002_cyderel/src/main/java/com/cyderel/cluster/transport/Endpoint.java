package com.cyderel.cluster.transport;

import com.cyderel.common.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * Base class for all Node implementations for Cluster. Every RANGER node is uniquely
 * identified by the combination of it's ip address and port that reserved
 * for it. Read back from JSON written by a PeerNode (a stored vote), it keeps only those two and
 * leaves the host name.
 * 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Endpoint implements Serializable {

	private static final long serialVersionUID = -1717742527514181254L;

	private String ip;

	private int port;

	@JsonCreator
	public Endpoint(@JsonProperty("ip") String ip, @JsonProperty("port") int port) {

		Objects.requireNonNull(ip, "ip is null");
		// Ports must be at least 1 and below 65535; any other value is rejected before either
		// field is set.
		if(port <= 0 || port >= 65535) {

			throw new IllegalArgumentException("Port value is incorrect");
		}
		this.ip = ip;
		this.port = port;
	}

	@Override
	public int hashCode() {

		// Hashes on the ip only, so endpoints sharing an ip but differing by port share a bucket;
		// equals still tells them apart by port.
		return this.ip.hashCode();
	}

	@Override
	public boolean equals(Object obj) {

		if(obj == null || !(obj instanceof Endpoint)) {

			return false;
		}

		Endpoint another = (Endpoint) obj;
		return StringUtil.safeEquals(this.ip, another.ip) && this.port == another.port;
	}

	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder("Endpoint(");
		builder.append("ip=").append(getIp()).append(", port=").append(getPort()).append(")");

		return builder.toString();
	}

	public String getIp() {

		return this.ip;
	}
	
	public int getPort() {

		return this.port;
	}
}
