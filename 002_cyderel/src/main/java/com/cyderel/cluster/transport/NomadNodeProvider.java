/*
 * Builds the cluster node set from the nomad.nodes JVM property, which holds comma-separated
 * entries of an IP with an optional port. A blank property yields a single localhost:9008
 * endpoint. Each entry is parsed by parseClusterNode, and entries equal in IP and port collapse
 * into one set element.
 */
package com.cyderel.cluster.transport;

import com.cyderel.cluster.ClusterConfigurationException;
import com.cyderel.cluster.ClusterNodeProvider;
import com.cyderel.common.config.InvalidConfigurationException;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.InetAddressValidator;
import com.cyderel.common.util.StringUtil;
import com.cyderel.common.util.SystemUtil;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides cluster nodes defined via the "nomad.nodes" system property
 * (comma separated ip[:port] entries). If the property is blank, a default
 * localhost node is used.
 * 
 *
 */
public class NomadNodeProvider implements ClusterNodeProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(NomadNodeProvider.class);
	
	private static final Set<Endpoint> NOMAD_NODES = CollectionUtil.set(new Endpoint[] {new Endpoint("localhost", 9008)});
	
	@Override
	public Set<Endpoint> nodes() throws ClusterConfigurationException {

		String nodeString = SystemUtil.getJvmSystemProperty("nomad.nodes");
		if(StringUtil.isBlank(nodeString)) {

			return NOMAD_NODES;
		}
		else {
			
			LOGGER.trace("Processing node string:{}", nodeString);
			String[] nodes = StringUtil.slice(nodeString, ",", true, true);
			Set<Endpoint> nodeList = new HashSet<Endpoint>();
			
			for(String node : nodes) {
				
				nodeList.add(parseClusterNode(node));
			}	
			return nodeList;
		}
	}
	
	private Endpoint parseClusterNode(String node) {
		
		String[] ipAndPort = StringUtil.slice(node, ":", true, true);
		// Only the address part is validated here. The port is checked later by the Endpoint
		// constructor, which rejects values outside 1..65534.
		boolean valid = InetAddressValidator.getInstance().isValid(ipAndPort[0]);
		if(valid) {
			
			int port;
			if(ipAndPort.length > 1) {

				port = Integer.parseInt(ipAndPort[1]);
				return new Endpoint(ipAndPort[0], port);
			}
			else {
				
				LOGGER.debug("Node string {} does not contain port", node);
				// Falls back to the TRANSPORT_PORT constant inherited from ClusterNodeProvider.
				return new Endpoint(ipAndPort[0], TRANSPORT_PORT);
			}
		}
		else {
			
			LOGGER.error("Invalid node string for cluster nodes: {}", node);
			// Unchecked, since this method declares no throws clause.
			throw new InvalidConfigurationException(node);
		}
	}
}
