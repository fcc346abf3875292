/*
 * Maps each remote Endpoint to the one channel used to reach it, and records whether the server
 * accepted the link or a client opened it. Because the map is a ConcurrentHashMap, Netty threads
 * and callers can update it at the same time. register, contains and unregister reject a null
 * endpoint with NullPointerException.
 */
package com.cyderel.cluster.transport;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelRegistry.class);
    private Map<Endpoint, NetworkConnection> connections;

    public ChannelRegistry() {
        this.connections = new ConcurrentHashMap<>();
    }

    public NetworkConnection register(Channel ch, Endpoint node, TransportType type) {
        LOGGER.trace("Registering channel with node {} with transport {}", node, type);
        // Replaces any earlier connection for the node and returns it, or null if there was none;
        // the registry does not close the old channel, so the caller must.
        return connections.put(node, new NetworkConnection(ch, type));
    }

    public boolean isConnected(Endpoint node) {
        Objects.requireNonNull(node, "node is null");
        return connections.containsKey(node);
    }

    public Channel getChannel(Endpoint node) {
        return connections.containsKey(node) ? connections.get(node).getChannel() : null;
    }

    public boolean contains(Endpoint node) {
        return connections.containsKey(node);
    }

    public void unregister(Endpoint node) {
        connections.remove(node);
    }

    static class NetworkConnection {
        private Channel channel;
        private TransportType type;

        public NetworkConnection(Channel channel, TransportType type) {
            this.channel = channel;
            this.type = type;
        }

        public Channel getChannel() {
            return channel;
        }

        public TransportType getType() {
            return type;
        }
    }

    enum TransportType {SERVER, CLIENT};
}
