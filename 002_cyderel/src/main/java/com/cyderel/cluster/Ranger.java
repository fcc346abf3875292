/*
 * A node-wide singleton that fronts a ClusterNode. The static boostrap builds it from
 * configuration, starts the node and registers it for shutdown. The RPC entry points pass vote and
 * append-entry traffic straight to the node and turn exceptions into log lines. Replication is
 * routed by role: on the leader a command goes to the node's own replicate. On any other node it
 * is sent out as a ReplicationRequest, and its future waits in replicationTracker under a
 * correlation id until processReplicationResponse completes it. The receiving side answers in
 * processReplicationRequest, which maps the outcome of its wait to a ReplicationResult code.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.replication.ReplicationException;
import com.cyderel.cluster.replication.ReplicationRequest;
import com.cyderel.cluster.replication.ReplicationResponse;
import com.cyderel.cluster.replication.ReplicationResult;
import com.cyderel.cluster.transport.Endpoint;
import com.cyderel.common.CyderelShutdownHook;
import com.cyderel.common.Stoppable;
import com.cyderel.common.config.ConfigKeys;
import com.cyderel.common.config.Configuration;
import com.cyderel.common.lang.SimpleFuture;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.UUIDGenerator;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * <<=== Ranger Replicator===>>
 */
public final class Ranger implements Replicator, ClusteredProcess, Stoppable {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(Ranger.class);

    /**
     * Default of 5000 ms, used until start reads cluster.replication.request-timeout-ms.
     */
    private static final long REQUEST_TIMEOUT =
        Duration.ofSeconds(5).toMillis();

    private ClusterConfig cluster;

    /**
     * All RPC, role and transport work is delegated to this node.
     */
    private ClusterNode nodeProces;

    /**
     * Futures of forwarded requests, keyed by correlation id; replicate0 adds entries and
     * processReplicationResponse removes and completes them.
     */
    private Map<String, SimpleFuture<Boolean>> replicationTracker;

    private long requestTimeout;

    private static Ranger instance;

    /**
     * Only builds the node; nothing is started until start runs, which only boostrap calls.
     */
    private Ranger(int port, String bindAddress, ClusterConfig cluster)
        throws ClusterNodeSetupException {
        this.cluster = cluster;
        this.replicationTracker = new ConcurrentHashMap<>();
        this.nodeProces = ClusterNode.builder().port(port)
            .bindAddress(bindAddress).cluster(this.cluster).build();
        this.requestTimeout = REQUEST_TIMEOUT;
    }

    /**
     * The timeout is read before the node starts, so replicate waits by the configured value from
     * the first request. The shutdown hook is registered last, so a node that fails to start is
     * never registered.
     */
    private void start() throws ClusterNodeSetupException {
        LOGGER.info("Starting cluster node process");
        this.requestTimeout =
            Configuration.instance().getLong("cluster.replication.request-timeout-ms",
                REQUEST_TIMEOUT);
        LOGGER.info("Replication request timeout:{}", this.requestTimeout);
        nodeProces.start();
        CyderelShutdownHook.getInstance().register(this);
    }

    @Override
    public void joinCluster() throws ClusterNodeSetupException {
        nodeProces.joinCluster();
    }

    @Override
    public void leaveCluster() {
        nodeProces.leaveCluster();
    }

    /**
     * Any failure becomes a null response instead of an exception, so callers must handle null.
     */
    @Override
    public AppendEntryResponse processAppendEntry(AppendEntryRequest entry) {
        try {
            return nodeProces.processAppendEntry(entry);
        } catch (Exception e) {
            LOGGER.error("Failed to process AppendEntry RPC", e);
            return null;
        }
    }

    /**
     * As with append entries, a failure yields null rather than an exception.
     */
    @Override
    public RequestVoteResponse processRequestVote(RequestVote request) {
        try {
            return nodeProces.processRequestVote(request);
        } catch (Exception e) {
            LOGGER.error("Unexpected exception occurred", e);
            return null;
        }
    }

    @Override
    public void processRequestVoteResponse(RequestVoteResponse ballot) {
        try {
            nodeProces.processRequestVoteResponse(ballot);
        } catch (Exception e) {
            LOGGER.error("Unexpected exception occurred", e);
        }
    }

    @Override
    public void processAppendEntryResponse(AppendEntryResponse resp) {
        try {
            LOGGER.info("Processing AppendEntryResponse {}", resp);
            nodeProces.processAppendEntryResponse(resp);
        } catch (Exception e) {
            LOGGER.error("Unexpected exception occurred", e);
        }
    }

    /**
     * Blocks for up to requestTimeout ms. A TimeoutException from the future passes straight to
     * the caller, an interrupt yields false, and a failed future becomes a ReplicationException
     * carrying the cause.
     */
    @Override
    public boolean replicate(ReplicatedCommand command)
        throws TimeoutException, ReplicationException {
        try {
            SimpleFuture<Boolean> f = replicate0(command);
            return f.get(this.requestTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOGGER.error("replication monitor was interrupted");
            return false;
        } catch (ExecutionException e) {
            LOGGER.error("Replication of command {} failed", command, e);
            throw new ReplicationException("Failed to replicate command",
                e.getCause());
        }
    }

    /**
     * Returns a future without waiting. On the leader it is the node's own replication future;
     * elsewhere it is a new future tracked under a fresh correlation id and completed later by
     * processReplicationResponse.
     */
    SimpleFuture<Boolean> replicate0(ReplicatedCommand command)
        throws ReplicationException {
        Objects.requireNonNull(command, "command is null");
        if (nodeProces.isLeader()) {
            LOGGER.debug("Accepted replciation command as leader:{}", command);
            return nodeProces.replicate(command);
        }
        LOGGER.debug("This node ({}) is not a leader", getProcessId());
        String corrId = UUIDGenerator.uuid();
        SimpleFuture<Boolean> f = new SimpleFuture<>();
        try {
            // Registered before sending, so a response that arrives quickly still finds its
            // future.
            replicationTracker.put(corrId, f); // 1. Track this request until
                                               // response is received

            // 2. Forward replication request to leader node
            boolean success =
                nodeProces.sendReplicationRequest(new ReplicationRequest(corrId,
                    command, getProcessId()));

            // This exception is raised inside the try, so the catch below removes the entry again
            // and wraps it in a second ReplicationException.
            if (!success) {
                LOGGER.error("Replication request transmission to leader failed");
                replicationTracker.remove(corrId);
                throw new ReplicationException(
                    "Cound to send replication requests");
            }
            return f;
        } catch (Exception e) {
            replicationTracker.remove(corrId);
            LOGGER.error("Could not complete replcation request:{} due to:{}",
                command, e.getMessage());
            throw new ReplicationException("Request can not be completed", e);
        }
    }

    /**
     * Waits a fixed 2 seconds, not requestTimeout. A true result maps to SUCCESS, false or a
     * failed future to FAILURE, an interrupt to REPLICATION_INTERRUPTED and a timeout to
     * REPLICATION_TIMEOUT. A non-leader answers NOT_LEADER without trying. The correlation id is
     * echoed so the sender can find its future.
     */
    public ReplicationResponse processReplicationRequest(ReplicationRequest req)
        throws ReplicationException {
        LOGGER.info("Processing replication request:{}", req);
        if (nodeProces.isLeader()) {
            SimpleFuture<Boolean> f =
                nodeProces.replicate(req.getCommand());
            try {
                Boolean success = f.get(2, TimeUnit.SECONDS);
                if (success) {
                    LOGGER.debug("Replication successful for {}", req);
                    return new ReplicationResponse(req.getCorrelationId(),
                        new ReplicationResult(true,
                            ReplicationResult.ResultCode.SUCCESS));
                } else {
                    LOGGER.error("Replication could not be successful");
                    return new ReplicationResponse(req.getCorrelationId(),
                        new ReplicationResult(false,
                            ReplicationResult.ResultCode.FAILURE));
                }
            } catch (InterruptedException e) {
                LOGGER.error("Replication interrupted");
                return new ReplicationResponse(req.getCorrelationId(),
                    new ReplicationResult(false,
                        ReplicationResult.ResultCode.REPLICATION_INTERRUPTED));
            } catch (ExecutionException e) {
                LOGGER.error("Replication failure:", e);
                return new ReplicationResponse(req.getCorrelationId(),
                    new ReplicationResult(false,
                        ReplicationResult.ResultCode.FAILURE));
            } catch (TimeoutException e) {
                LOGGER.error("Replication could not finish in time");
                return new ReplicationResponse(req.getCorrelationId(),
                    new ReplicationResult(false,
                        ReplicationResult.ResultCode.REPLICATION_TIMEOUT));
            }
        } else {
            LOGGER.info("Node is not a leader; could not process replication request:{}",
                req);
            return new ReplicationResponse(req.getCorrelationId(),
                new ReplicationResult(false, ReplicationResult.ResultCode.NOT_LEADER));
        }
    }

    /**
     * Follower-side: completes the future tracked under the response's correlation id with the
     * leader's success flag. A response with no tracked request (it timed out) is dropped.
     */
    public void processReplicationResponse(ReplicationResponse resp) {
        SimpleFuture<Boolean> f = replicationTracker.remove(resp.getCorrelationId());
        if (f != null) {
            f.done(resp.getResult().isSuccess());
        }
    }

    public Endpoint getProcessId() {
        return nodeProces.getEndpoint();
    }

    /**
     * True when the config lists at least one node.
     */
    public boolean isClustered() {
        return !CollectionUtil.isNullOrEmpty(cluster.getAllNodes());
    }

    public void shutdown() {
        LOGGER.info("Shutting down RANGER...");
        nodeProces.shutdown();
    }

    /**
     * Singleton guard: the method is synchronized, and a second call throws
     * UnsupportedOperationException instead of replacing the running instance.
     */
    public final static synchronized Ranger instantiate(int port,
        String bindAddress, ClusterConfig cluster)
        throws ClusterNodeSetupException {
        if (instance != null) {
            LOGGER.warn("Ranger instance already running");
            throw new UnsupportedOperationException(
                "Can't create another instance of Ranger");
        }
        LOGGER.info("Instantiating Ranger with port {}", port);
        instance =
            new Ranger(port, bindAddress, cluster);
        return instance;
    }

    /**
     * Builds the cluster config itself; a ClusterConfigurationException raised here is rethrown as
     * ClusterNodeSetupException.
     */
    public final static synchronized Ranger instantiate(int port,
        String bindAddress) throws ClusterNodeSetupException {
        try {
            final ClusterConfig cluster =
                new ClusterConfig();

            LOGGER.info("Instantiating Ranger with transport port {} and cluster:{}",
                port, cluster);
            return instantiate(port, bindAddress, cluster);
        } catch (ClusterConfigurationException e) {
            throw new ClusterNodeSetupException(e);
        }
    }

    /**
     * The port falls back to ClusterNodeProvider.TRANSPORT_PORT when it is not configured.
     */
    public final static synchronized Ranger instantiate()
        throws ClusterNodeSetupException {
        final int port =
            Configuration.instance().getInt(ConfigKeys.CLUSTER_TRANSPORT_PORT, ClusterNodeProvider.TRANSPORT_PORT);
        final String bindAddress =
            Configuration.instance().getString(ConfigKeys.TRANSPORT_BIND_ADDRESS);
        return instantiate(port, bindAddress);
    }

    /**
     * The only path here that also calls start; a second call fails in instantiate before start is
     * reached.
     */
    public final static synchronized Ranger boostrap()
        throws ClusterNodeSetupException {
        LOGGER.info("Bootstraping RANGER process");
        instantiate();
        if (instance != null)
            instance.start();
        return instance;
    }

    /**
     * Null until one of the instantiate methods has run.
     */
    public final static Ranger instance() {
        return instance;
    }

    public String getName() {
        return "Ranger";
    }

    /**
     * Stoppable entry point; it does the same as shutdown.
     */
    public void stop() {
        shutdown();
    }

    public ClusterConfig getCluster() {
        return cluster;
    }

    public ClusterNode getNodeProces() {
        return nodeProces;
    }
}
