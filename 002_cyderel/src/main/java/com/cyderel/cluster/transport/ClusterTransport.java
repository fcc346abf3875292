package com.cyderel.cluster.transport;

import com.cyderel.cluster.DataFrame;
import com.cyderel.common.lang.Closure;
import com.cyderel.common.lang.GlobalThreadpool;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.socket.SocketChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class to abstract the details of underlying transport; provides
 * convenient methods for connecting, caching and using created
 * {@link ChannelRegistry.NetworkConnection} objects
 */
@SuppressWarnings("unused")
public class ClusterTransport {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterTransport.class);
    /**
     * 5 seconds, which is 5000 ms between reconnection attempts to an unreachable endpoint.
     */
    private static final long CONNECT_RETRY_INTERVAL_MILLIS = Duration.ofSeconds(5).toMillis();

    private ServerTransport serverTransport;
    private ClientTransport clientTransport;
    private ChannelRegistry registry;
    private ChannelSettings channelSettings;
    /**
     * This holds the endpoints with a reconnection loop in progress, mapped to their latest
     * connect future. An entry is removed only when an attempt succeeds or is cancelled.
     */
    private Map<Endpoint, Future<?>> connectAttemptTracker;

    public ClusterTransport(int serverPort, ChannelPipelineFactory<SocketChannel> pipelineFactory) {
        this(serverPort, pipelineFactory, null);
    }

    public ClusterTransport(int serverPort, ChannelPipelineFactory<SocketChannel> pipelineFactory,
                            ChannelSettings settings) {
        this.connectAttemptTracker = new ConcurrentHashMap<>();
        Objects.requireNonNull(pipelineFactory, "Channel initializer is null");
        this.registry = new ChannelRegistry();
        // Add handler for connection events
        pipelineFactory.addInboundHandler(new ConnectEventHandler<>());
        // The same factory, including the connect handler added above, initializes both accepted
        // and outbound channels. The handler therefore has to be added before either transport is
        // built.
        this.serverTransport = new ServerTransport(serverPort, pipelineFactory, settings);
        this.clientTransport = new ClientTransport(pipelineFactory, settings);
        this.channelSettings = settings;
    }

    /**
     * Initiate the transport; starts an embedded server to listen for
     * connections
     *
     * @throws TransportException If an error occurs while initializing the
     * transport
     */
    public void initialize() throws TransportException {
        LOGGER.info("Initializing cluster transport with Channel settings:{}", channelSettings);
        this.serverTransport.start();
    }

    /**
     * Connect to set of nodes
     *
     * @param nodes set of peer nodes to connect
     * @return set of {@link ChannelFuture}s for respective connections
     */
    public Collection<ChannelFuture> connect(Collection<Endpoint> nodes) {
        LOGGER.debug("Connecting nodes:{}", nodes);
        List<ChannelFuture> cfs = new ArrayList<>();
        // A node that throws is logged and skipped, so the result may be shorter than nodes and
        // does not match it by index. Asynchronous connect failures show up only in the returned
        // futures.
        for (Endpoint pn : nodes) {
            try {
                cfs.add(connect(pn));
            } catch (Exception e) {
                LOGGER.error("Unexpected exception while connecting to node:{}", pn, e);
            }
        }
        return cfs;
    }

    /**
     * Opens a connection to node
     *
     * @param node endpoint of the node
     * @return ChannelFuture
     */
    public ChannelFuture connect(Endpoint node) {
        return connect(node, null);
    }

    /**
     * Opens a connection to node
     *
     * @param node endpoint of the node
     * @param listener Listener to call on completion of operation
     * @return ChannelFuture
     */
    public ChannelFuture connect(Endpoint node, ChannelFutureListener listener) {
        LOGGER.debug("Connecting to node:{}", node);
        final ChannelFuture cf = this.clientTransport.newConnection(node);
        cf.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if(future.isSuccess()) {
                    LOGGER.info("Connected to node:{} successfully; adding to registry", node);
                    // A newer channel replaces any earlier one for the node, and the earlier
                    // channel is closed. Close errors are swallowed because the new channel is
                    // already registered.
                    ChannelRegistry.NetworkConnection conn = ClusterTransport.this.registry.register(cf.channel(), node, ChannelRegistry.TransportType.CLIENT);
                    if (conn != null) {
                        LOGGER.debug("Existing connection:{} for endpoint {}", conn, node);
                        try {
                            conn.getChannel().close();
                        } catch (Throwable t) {}
                    }
                } else {
                    // The error log carries only the message; the full stack trace is logged at
                    // debug.
                    LOGGER.error("Failed to connect to node:{}:", node, future.cause().getMessage());
                    LOGGER.debug("Failed to connect to node:{}:", node, future.cause());
                }

                // The caller's listener runs after registration, so on success it can already
                // write to the node through the registry.
                if(listener != null) {
                    listener.operationComplete(future);
                }
            }
        });
        return cf;
    }

    /**
     * Writes the frame to a connection registered for the node
     *
     * @param node endpoint of the node
     * @param frame data frame
     * @return {@link ChannelFuture} on write operation
     */
    public ChannelFuture write(Endpoint node, DataFrame frame) {
        return write(node, frame, Closure.DO_NOTHING, Closure.DO_NOTHING);
    }

    /**
     * Writes the frame to a connection registered for the node; executes the
     * success {@link Closure} on complete of write
     *
     * @param node endpoint of the node
     * @param frame data frame
     * @param success Client {@link Closure} to invoke when write is a success
     * @return {@link ChannelFuture} on write operation
     */
    public ChannelFuture write(Endpoint node, DataFrame frame, Closure success) {
        return write(node, frame, success, Closure.DO_NOTHING);
    }

    /**
     * Writes the frame to a connection registered for the node; executes the
     * success/failure {@link Closure} on complete of write based on outcome.
     *
     * @param node endpoint of the node
     * @param frame data frame
     * @param success Client {@link Closure} to invoke when write is a success
     * @param failure Client {@link Closure} to invoke when write is a failure
     * @return {@link ChannelFuture} on write operation or null if there was no
     * connection registered for node
     */
    public ChannelFuture write(final Endpoint node, DataFrame frame, final Closure success, final Closure failure) {
        // With no registered connection, the frame is dropped rather than queued, and null is
        // returned. A reconnection loop is started unless one is already tracked for the node.
        if (!this.registry.contains(node)) {
            LOGGER.info("There is no connection registered for node:{}", node);
            if(!connectAttemptTracker.containsKey(node)) {
                tryConnecting(node);
            }
            return null;
        }
        ChannelFuture cf = this.registry.getChannel(node).writeAndFlush(frame);
        cf.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (future.isSuccess()) {
                    success.execute();
                } else if (!future.isCancelled() && future.isDone()) {
                    LOGGER.error("Write operation failed", future.cause());
                    try {
                        failure.execute();
                    } catch (Exception e) {
                        LOGGER.error("Failed to execute 'failure' closure", e);
                    }
                    LOGGER.info("Unregistering connection from registry for endpoint:{}", node);
                    ClusterTransport.this.registry.unregister(node);
                    try {
                        future.channel().close();
                    } catch (Exception e) {}
                }
            }
        });
        return cf;
    }

    /**
     * Sends data frame and waits for operation to complete before returning
     * @param node Target node to send message
     * @param frame DataFrame
     * @return boolean success of failure
     * @throws InterruptedException
     */
    public boolean writeSync(Endpoint node, DataFrame frame) throws InterruptedException {
        ChannelFuture f = write(node, frame, Closure.DO_NOTHING, Closure.DO_NOTHING);
        // No connection registered for the node
        if (f == null) {
            return false;
        }
        // sync throws if the write failed or was cancelled, so a false result comes from a missing
        // connection and not from a failed write.
        f.sync();
        return f.isSuccess();
    }

    /**
     * Checks if node is connected
     *
     * @param node node to check
     * @return true if there is a valid connection to node
     */
    public boolean isConnected(PeerNode node) {
        return this.registry.contains(node);
    }

    /**
     * Each failed attempt reschedules itself on the global pool after
     * CONNECT_RETRY_INTERVAL_MILLIS, with no limit on attempts. A success or a cancellation ends
     * the loop and clears the tracker entry.
     */
    protected synchronized void tryConnecting(final Endpoint endpoint) {
        LOGGER.debug("Retrrying to connect to {}", endpoint);
        ChannelFuture f = connect(endpoint, new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if(!future.isSuccess() && !future.isCancelled()) {
                    LOGGER.trace("Submitting reconnection task for endpoint:{}", endpoint);
                    GlobalThreadpool.instance().submit(() -> tryConnecting(endpoint), CONNECT_RETRY_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
                } else {
                    connectAttemptTracker.remove(endpoint);
                }
            }
        });
        // Every retry overwrites the entry, so the tracker holds the most recent attempt's future.
        connectAttemptTracker.put(endpoint, f);
        // An attempt that already succeeded or was cancelled may have run its listener before the put.
        if (f.isSuccess() || f.isCancelled()) {
            connectAttemptTracker.remove(endpoint);
        }
    }

    /**
     * This is the number of endpoints currently in a reconnection loop.
     */
    public int unreachableNodes() {
        return this.connectAttemptTracker.size();
    }

    /**
     * Invokes shutdown for embedded server and client
     */
    public void shutdown() {
        LOGGER.info("Shutting down cyderel transport");
        this.serverTransport.shutdown();
        this.clientTransport.shutdown();
    }

}
