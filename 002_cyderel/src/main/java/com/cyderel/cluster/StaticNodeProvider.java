/*
 * Builds the cluster's member list from configuration: nodes() reads the "cluster.discovery.nodes"
 * setting, and parseNodes splits it on commas and turns each entry into an Endpoint through
 * parseClusterNode. An entry is an IP address with an optional ":port"; without a port,
 * TRANSPORT_PORT is used. A blank setting yields an empty set, while any bad entry makes the whole
 * parse fail with ClusterConfigurationException.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.transport.Endpoint;
import com.cyderel.common.config.Configuration;
import com.cyderel.common.config.InvalidConfigurationException;
import com.cyderel.common.lang.ThreadSafe;
import com.cyderel.common.util.InetAddressValidator;
import com.cyderel.common.util.StringUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class StaticNodeProvider implements ClusterNodeProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(StaticNodeProvider.class);
    private static final String COMMA  = ",";
    private static final String COLON  = ":";

    
    @Override
    public Set<Endpoint> nodes() throws ClusterConfigurationException {
        LOGGER.info("Initiating cluster node discovery");
        final String nodeString = Configuration.instance().getString("cluster.discovery.nodes");
        
               
        return parseNodes(nodeString);
    }
    
    /**
     * Parse Discovered Nodes
     * 
     * Format is comma separated IP[:PORT]
     * 
     * @param nodeString
     * @throws ClusterConfigurationException
     * @return set of cluster endpoints
     * 
     */
    public Set<Endpoint> parseNodes(final String nodeString) throws ClusterConfigurationException {
        try {
            if (!StringUtil.isBlank(nodeString)) {
                LOGGER.trace("Processing node string:{}", nodeString);
                final String[] nodes = StringUtil.slice(nodeString, COMMA, true, true);
                // A HashSet drops entries equal to one already added, so the result can be smaller
                // than the number of comma-separated pieces.
                final Set<Endpoint> nodeList = new HashSet<>();
                for (final String node : nodes) {
                    nodeList.add(parseClusterNode(node));
                }
                return nodeList;
            }
            else {
                LOGGER.warn("Cluster nodes are blank for cluster");
                return Collections.emptySet();
            }
        }
        catch (Exception e) {
            LOGGER.error("Failed to generate cluster nodes: {}", e.getMessage());
            throw new ClusterConfigurationException(e);
        }
    }
    
    Endpoint parseClusterNode(final String node) {
        if (StringUtil.isBlank(node)) {
            LOGGER.error("Node string is blank");
            throw new InvalidConfigurationException("Node string is blank");
        }
        
        final String[] ipAndPort = StringUtil.slice(node, COLON, true, true);

        
        final boolean valid = InetAddressValidator.getInstance().isValid(ipAndPort[0]);
        if (valid) {
            if (ipAndPort.length > 1) {
                final int port = Integer.parseInt(ipAndPort[1]);
                
                return new Endpoint(ipAndPort[0], port);
            }
            else {
                LOGGER.debug("Node string {} does not contain port",node);
                return new Endpoint(ipAndPort[0], TRANSPORT_PORT);
                
            }
        }
        else {
            LOGGER.error("Invalid node string for cluster nodes: {}", node);
            throw new InvalidConfigurationException(node);
        }
    }

}
