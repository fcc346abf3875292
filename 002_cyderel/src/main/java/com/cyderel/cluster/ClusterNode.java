/*
 * Runs one member of a Raft-style replicated cluster, covering leader election, heartbeats and log
 * replication over a ClusterTransport. start restores the persisted term and vote, opens the
 * transport, connects to peers and becomes a follower, which arms the HeartbeatMonitor. A missed
 * heartbeat makes a follower a candidate, and ElectionRunner then gathers ballots. A winner starts
 * HeartbeatGenerator and accepts replicate calls, and followers answer through processAppendEntry.
 * Role, term, vote and leader changes happen under stateLock, and appends to the leader's log
 * under logLock. commitIndex and the per-peer index maps are read and written from transport
 * callbacks and pool threads.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.replication.ReplicationException;
import com.cyderel.cluster.replication.ReplicationRequest;
import com.cyderel.cluster.transport.ChannelSettings;
import com.cyderel.cluster.transport.ClusterTransport;
import com.cyderel.cluster.transport.Endpoint;
import com.cyderel.cluster.transport.JsonPipelineFactory;
import com.cyderel.cluster.transport.PeerNode;
import com.cyderel.cluster.transport.TransportException;
import com.cyderel.common.lang.Closure;
import com.cyderel.common.lang.GlobalThreadpool;
import com.cyderel.common.lang.Pair;
import com.cyderel.common.lang.SimpleFuture;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.NetworkUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.entity.ClusterSettings;
import com.cyderel.entity.Settings;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterNode extends PeerNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterNode.class);
    private static final long serialVersionUID = 2227855011997269942L;

    /**
     * 5000 ms; used both as the monitor's missed-heartbeat timeout and as the delay before an
     * election's results are evaluated.
     */
    private static final long ELECTION_TIMEOUT = Duration.ofSeconds(5).toMillis();
    /**
     * 4500 ms, kept below ELECTION_TIMEOUT so a heartbeat can reach followers before their timeout
     * fires.
     */
    private static final long HEARTBEAT_FREQUENCY = ELECTION_TIMEOUT - 500L;
    /**
     * Retries after the first connect attempt, so joinCluster makes at most four attempts per
     * unreachable peer.
     */
    private static final int CONNECT_RETRY_COUNT = 3;
    private Endpoint endpoint;
    /**
     * Identity sent in vote requests and self-ballots, while endpoint is used in responses,
     * leadership and self-votes.
     */
    private PeerNode nodeId;
    private ClusterConfig cluster;
    private NodeState state;
    private HeartbeatState heartbeatState;
    private HeartbeatMonitor monitor;
    private HeartbeatGenerator generator;
    private ClusterTransport transport;
    /**
     * Every cluster member except this node; heartbeats, replication and vote requests all go to
     * this set, and ElectionRunner holds the same reference.
     */
    private Set<Endpoint> peerNodes;
    private ElectionRunner electionRunner;

    private ReplicatedLogStore logs;
    /**
     * Volatile because HeartbeatGenerator reads it on a pool thread without taking stateLock.
     */
    private volatile long commitIndex;
    /**
     * Leader-side trackers keyed by the log index of each entry sent by replicate, removed once
     * enough responses arrive.
     */
    private Map<Long, AppendEntryAckTracker> ackTracker;
    /**
     * Per-peer highest index acknowledged by that follower, reset to 0 when this node becomes
     * leader.
     */
    private Map<Endpoint, Long> matchIndex;
    /**
     * Per-peer index of the next entry to send, set to last index + 1 on becoming leader and moved
     * back when a follower rejects.
     */
    private Map<Endpoint, Long> nextIndex;

    /**
     * Guards the leader's read-then-append of the log in replicate and the nextIndex/matchIndex
     * initialisation.
     */
    private ReentrantLock logLock = new ReentrantLock();
    /**
     * Guards role, term, vote and leader changes; every inbound message handler and the
     * missed-heartbeat callback take it.
     */
    private ReentrantLock stateLock = new ReentrantLock();

    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------
    public ClusterNode(String ip, int port, String host, ClusterConfig cluster) {
        // Passing null settings leaves channel configuration to ClusterTransport.
        this(ip, port, host, cluster, null);
    }

    public ClusterNode(String ip, int port, String host, ClusterConfig cluster, ChannelSettings settings) {
        super(ip, port, host);
        Objects.requireNonNull(cluster, "Cluster name is null");

        this.cluster = cluster;
        this.commitIndex = 0L;
        this.ackTracker = new ConcurrentHashMap();
        this.matchIndex = new ConcurrentHashMap();
        this.nextIndex = new ConcurrentHashMap();
        this.endpoint = new Endpoint(ip, port);

        this.nodeId = new PeerNode(ip, port, host);
        this.state = new NodeState(this.nodeId);
        this.heartbeatState = new HeartbeatState();

        this.logs = new ReplicatedLogStore();
        // Seeds the log with a term -1 entry so getLastIndexAndTerm always has an entry and the
        // first real entry's prevIndex/prevTerm point at an entry every node created the same way.
        this.logs.add(new LogEntry(-1, new NullCommand()));

        // Copy of all other members, so later changes to the config do not alter this node's peer
        // set.
        this.peerNodes = this.cluster.getAllOtherNodesCopy(nodeId);
        this.generator = new HeartbeatGenerator();
        // The monitor calls reportMissedHearbeat once ELECTION_TIMEOUT passes without a heartbeat
        // being recorded in the shared heartbeatState.
        this.monitor = new HeartbeatMonitor(heartbeatState, this::reportMissedHearbeat, ELECTION_TIMEOUT);
        this.electionRunner = new ElectionRunner(peerNodes);

        this.transport = new ClusterTransport(port, new JsonPipelineFactory(), settings);
    }

    public void start() throws ClusterNodeSetupException {
        try {
            LOGGER.debug("Initializing transport server on node:{}", nodeId);

            // With no configured nodes the method returns before the transport is opened and
            // before any role is taken.
            if (CollectionUtil.isNullOrEmpty(cluster.getAllNodes())) {
                LOGGER.info("there are no cluster nodes; will short-cicuit cluser node setup");
                return;
            }

            stateLock.lock();
            try {
                // A saved term and votedFor are restored so the node will not vote twice in a term
                // it already took part in.
                ClusterSettings cs = fetchPreviousNodeState();
                if (cs != null) {
                    LOGGER.info("Previous node state found:{}", cs);
                    this.state = new NodeState(this.nodeId, cs.getCurrentTerm(), cs.getVotedFor());
                } else {
                    LOGGER.info("No previous node state found");
                    // A failed save is only logged and startup goes on, but a PersistenceException
                    // raised by the save aborts startup.
                    boolean success = persistInitialClusterSettings();
                    if (!success) {
                        LOGGER.error("Failed to persist initial cluster settings");
                    }
                }

                // Start transport server
                transport.initialize();
                LOGGER.info("Current term:{};will attempt to join the cluster", this.state.getCurrentTerm());
                // The transport must already be initialised, because joinCluster connects through
                // it.
                joinCluster();
                // Becoming follower last deploys the heartbeat monitor, so the election timeout
                // only starts after peers have been contacted.
                transitionInToFollower(0, null);
            } catch (PersistenceException e) {
                throw new ClusterNodeSetupException(e);
            } finally {
                stateLock.unlock();
            }

            LOGGER.info("Node state:{}", state);
        } catch (ClusterNodeSetupException e) {
            throw e;
        } catch (Exception e) {
            throw new ClusterNodeSetupException(e);
        }

    }

    private boolean persistInitialClusterSettings() throws PersistenceException {
        try {
            return PersistenceServiceFactory.getPersistenceService().localSettingsOps()
                    .save(new Settings(new ClusterSettings()));
        } catch (PersistenceException e) {
            LOGGER.error("Failed to persiste initial cluster settings:{}", e.getMessage());
            throw e;
        }
    }

    private ClusterSettings fetchPreviousNodeState() throws PersistenceException {
        try {
            return PersistenceServiceFactory.getPersistenceService().localSettingsOps().getClusterSettings();
        } catch (PersistenceException e) {
            LOGGER.error("Failed to retrieve previous node state:{}", e.getMessage());
            throw e;
        }
    }

    /**
     * Joins the cluster by establishing connections to other nodes (peers)
     */
    public void joinCluster() throws ClusterNodeSetupException {
        LOGGER.info("Joining cluster: {}", cluster);
        // fast-fail; there are no other nodes in the cluster
        if (CollectionUtil.isNullOrEmpty(this.peerNodes)) {
            LOGGER.info("There are no other nodes in cluster.");
            return;
        }

        // 1st attempt
        Set<Endpoint> failed = connect(peerNodes);
        // Only the peers that failed are retried; a peer that is still unreachable after the
        // retries is just logged and startup continues.
        int retry = CONNECT_RETRY_COUNT;
        while (retry-- > 0 && !CollectionUtil.isNullOrEmpty(failed)) {
            LOGGER.error("Reconnecting failed nodes:{}", failed);
            failed = connect(failed);
        }

        LOGGER.info("Failed to connect to nodes:{}", failed);
    }

    private Set<Endpoint> connect(final Set<Endpoint> allNodes) throws ClusterNodeSetupException {
        LOGGER.info("Attempting to connect nodes:{}", allNodes);

        Set<Endpoint> failed = new HashSet();
        // One count per endpoint; await returns only after every connect attempt has completed,
        // whether it succeeded or failed.
        CountDownLatch latch = new CountDownLatch(allNodes.size());

        for (Endpoint pn : allNodes) {
            transport.connect(pn, new ChannelFutureListener() {

                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    latch.countDown();
                    // A cancelled connect is not counted as a failure, so it is not retried.
                    if (!future.isCancelled() && !future.isSuccess()) {
                        failed.add(pn);
                    }
                }
            });
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            LOGGER.error("Cluster setup was interrupted");
            throw new ClusterNodeSetupException("Cluster node setup was interrupted");
        }

        return failed;
    }

    public void leaveCluster() {
        LOGGER.info("Leaving the cluster:{}", cluster);
    }

    public RequestVoteResponse processRequestVote(final RequestVote req) {
        LOGGER.info("Processing RequestVote:{}, lastIndexAndTerm, {}", req, logs.getLastIndexAndTerm());
        stateLock.lock();
        try {
            // A candidate with a lower term is refused and is told the current term, which lets it
            // step down.
            if (req.getTerm() < currentTerm()) {
                // deny vote
                LOGGER.info("Denying vote to {} as term {} is lower than current term {}", req.getCandidate(),
                        req.getTerm(), currentTerm());
                return new RequestVoteResponse(endpoint, currentTerm(), false);
            } else if (req.getTerm() > currentTerm()) {
                // A higher term makes this node a follower with no known leader; on the follower
                // path this also clears votedFor, so a vote can be granted in the new term.
                transitionInToFollower(req.getTerm(), null);
            }

            Pair<Long, Integer> pair = logs.getLastIndexAndTerm();
            // Grant vote if the candidate last log term and index is at-least as
            // up-to-date as this follower
            boolean candidateLogUpToDate = (req.getLastLogTerm() > pair.getSecond())
                    || (req.getLastLogTerm() == pair.getSecond() && req.getLastLogIndex() >= pair.getFirst());

            // Grant vote if this is the first vote request or if voted for node
            // is same as the candidate.
            boolean voteGranted = candidateLogUpToDate
                    && (state.getVotedFor() == null || state.getVotedFor().equals(req.getCandidate()));

            if (voteGranted) {
                state.updateVotedFor(req.getCandidate());
                LOGGER.info("Granting vote for term {}", req.getTerm());
                // The response carries the request's term, which now equals this node's term after
                // any step-down above.
                return new RequestVoteResponse(endpoint, req.getTerm(), true);
            }

            LOGGER.info("Denying vote for term {} state:{}", req.getTerm(), state);
            return new RequestVoteResponse(endpoint, currentTerm(), false);
        } finally {
            stateLock.unlock();
        }
    }

    public AppendEntryResponse processAppendEntry(AppendEntryRequest entry) {
        stateLock.lock();
        try {
            // A candidate that hears from a leader of its own term steps down as well.
            if (entry.getTerm() > currentTerm() || (entry.getTerm() == currentTerm() && state.isCandidate())) {
                transitionInToFollower(entry.getTerm(), entry.getNode());
            } else if (entry.getTerm() < state.getCurrentTerm()) {
                // Stale AppendEntry request
                LOGGER.info("Received Stale append entry:{}", entry);
                return new AppendEntryResponse(state.getCurrentTerm(), false, endpoint);
            }

            // update leader
            if (entry.getTerm() == currentTerm() && !entry.getNode().equals(state.getLeader())) {
                state.updateLeader(entry.getNode());
            }

            // update heart beat state
            heartbeatState.setHeartbeat(entry);
            // prevIndex is echoed back so the leader can find its tracker at prevIndex + 1.
            AppendEntryResponse resp = new AppendEntryResponse(state.getCurrentTerm(), true, entry.getPrevIndex(),
                    endpoint);

            // It is a heart beat message; it carries only the leader's commit index
            if (CollectionUtil.isNullOrEmpty(entry.getEntries())) {
                if (entry.getLeaderCommitIndex() > commitIndex) {
                    commitEntries(entry);
                }
                return resp;
            }

            // The entry at prevIndex must exist and have the leader's prevTerm; a missing entry
            // counts as a mismatch.
            LogEntry prevEntry = logs.get(entry.getPrevIndex());

            boolean prevLogTermMatched = (prevEntry != null && prevEntry.getTerm() == entry.getPrevTerm());

            if (prevLogTermMatched) {
                LOGGER.trace("Appending entry:{}", entry);
                List<LogEntry> logEntries = prepareLogEntries(entry.getTerm(), entry.getEntries());
                // Entries are stamped with the request's term and placed after prevIndex.
                logs.addLog(entry.getPrevIndex(), entry.getPrevTerm(), logEntries);
                if (entry.getLeaderCommitIndex() > commitIndex) {
                    commitEntries(entry);
                }
                return resp;
            }

            // Returning NEGATIVE response
            LOGGER.info("Log entry term did not match for entry {}", entry);
            resp.setSuccess(false);
            return resp;
        } catch (Exception e) {
            LOGGER.error("Unexpected failure while processing append entry request", e);
        } finally {
            stateLock.unlock();
        }

        // null is returned only when an exception was caught above.
        return null;
    }

    private void commitEntries(AppendEntryRequest entry) {
        try {
            // Commit advances no further than the local log. Example: leader commit 10 and local
            // last index 7 give commitIndex 7.
            commitIndex = Math.min(entry.getLeaderCommitIndex(), logs.getLastIndex());
            logs.commit(commitIndex);
        } catch (Exception e) {
            LOGGER.error("Failed to commit entries", e);
        }

    }

    public void processAppendEntryResponse(AppendEntryResponse resp) throws Exception {
        LOGGER.trace("Processing AppendEntryResponse {}", resp);

        stateLock.lock();
        try {
            // A higher term in any response turns this node into a follower, but the response is
            // still applied to its tracker below.
            if (resp.getTerm() > state.getCurrentTerm()) {
                // if terms don't match we need to update it
                LOGGER.debug("AppendEntryResponse has higher term; respTerm={}, currentTerm={}", resp.getTerm(),
                        state.getCurrentTerm());
                transitionInToFollower(resp.getTerm(), null);
            }

            // replicate keys a tracker by the new entry's index, and that request's prevIndex is
            // the index just before it, so prevIndex + 1 finds the tracker.
            AppendEntryAckTracker tracker = ackTracker.get(resp.getPrevIndex() + 1);

            if (resp.isSuccess()) {
                if (tracker != null) {
                    matchIndex.put(resp.getEndpoint(), resp.getPrevIndex() + 1);
                    tracker.increaseSuccessCount();
                }
            } else if (isLeader() && resp.getTerm() == currentTerm()) {
                // step back one entry and resend to the follower every entry from there on
                nextIndex.put(resp.getEndpoint(), resp.getPrevIndex());
                AppendEntryRequest request = AppendEntryRequest.builder().node(endpoint).term(currentTerm())
                        .prevIndex(resp.getPrevIndex() - 1).prevTerm(logs.get(resp.getPrevIndex() - 1).getTerm())
                        .leaderCommitIndex(commitIndex)
                        .entries(getReplciatedCommands(resp.getPrevIndex(), logs.getLastIndex() + 1)).build();
                // Rejections handled here are resent and never touch the tracker's counts.
                writeSync(resp.getEndpoint(), request);
            } else {
                if (tracker != null) {
                    tracker.increaseFailedCount();
                }
            }

            // Once the tracker's responseCount reaches the cluster majority, the entry is
            // committed and the caller's future completes with true.
            if (tracker != null && tracker.responseCount() >= cluster.getMajority()) {
                // complete the future
                LOGGER.debug("Completing AppendEntry future in tracker:{}", tracker);
                // max keeps commitIndex from moving backwards when trackers finish out of order.
                commitIndex = Math.max(commitIndex, tracker.getLogIndex());
                logs.commit(commitIndex);
                ackTracker.remove(resp.getPrevIndex() + 1);
                tracker.getFuture().done(true);
            }
        } finally {
            stateLock.unlock();
        }
    }

    public void processRequestVoteResponse(RequestVoteResponse ballot) {
        LOGGER.info("Processing ballot:{}", ballot);
        stateLock.lock();
        try {
            if (ballot.getTerm() > state.getCurrentTerm()) {
                // if terms don't match we need to update it
                LOGGER.debug("RequestVoteResponse has higher term; respTerm={}, currentTerm={}", ballot.getTerm(),
                        state.getCurrentTerm());
                transitionInToFollower(ballot.getTerm(), null);
            }
            // The ballot is deposited even after a step-down; transitionInToLeader only acts for a
            // candidate, so a late winning count does not promote a follower.
            electionRunner.deposite(ballot);
        } finally {
            stateLock.unlock();
        }
    }

    private List<LogEntry> prepareLogEntries(int term, List<ReplicatedCommand> entries) {
        List<LogEntry> logEntries = new ArrayList<>();
        for (ReplicatedCommand re : entries) {
            logEntries.add(new LogEntry(term, re));
        }
        return logEntries;
    }

    /**
     * Collects commands for log indexes from inclusive to to exclusive. Example: (7, 10) returns
     * the commands at 7, 8 and 9.
     */
    private List<ReplicatedCommand> getReplciatedCommands(long from, long to) {
        List<ReplicatedCommand> commands = new ArrayList<>();

        for (; from < to; from++) {
            commands.add(logs.get(from).getCommand());
        }

        return commands;
    }

    boolean isLeader() {
        return state.isLeader();
    }

    int currentTerm() {
        return state.getCurrentTerm();
    }

    /**
     * Package-private so replication and resends share a single send path.
     */
    boolean writeSync(Endpoint node, AppendEntryRequest entry) throws Exception {
        return transport.writeSync(node, entry);
    }

    // -----------------------------------------------------------------------
    // Callbacks
    // -----------------------------------------------------------------------

    protected void reportMissedHearbeat() {
        LOGGER.debug("Missed heartbeat reported; initiating leader election");
        stateLock.lock();
        try {
            // Only a follower becomes a candidate; in any other role the transition is logged and
            // ignored.
            transitionInToCandidate();
        } finally {
            stateLock.unlock();
        }
    }

    // -----------------------------------------------------------------------
    // Replication
    // -----------------------------------------------------------------------
    /**
     * Replicates a command by appending it to the local log and sending it to each peer node.
     *
     * @param command
     * @return
     * @throws ReplicationException
     */
    public SimpleFuture<Boolean> replicate(ReplicatedCommand command) throws ReplicationException {
        if (isLeader()) {
            LOGGER.debug("Accepted replciation command as leader:{}", command);
            AppendEntryRequest entry = null;
            long logIndex = -1L;
            logLock.lock();
            try {
                // The request is anchored at the last entry before the new command is appended,
                // and logLock keeps concurrent replicate calls from using the same anchor.
                Pair<Long, Integer> pair = logs.getLastIndexAndTerm();
                entry = AppendEntryRequest.builder().node(getEndpoint()).term(currentTerm()).prevIndex(pair.getFirst())
                        .prevTerm(pair.getSecond()).leaderCommitIndex(commitIndex)
                        .entries(CollectionUtil.list(command)).build();

                // append entry to the log store
                logIndex = logs.add(new LogEntry(currentTerm(), command));
            } finally {
                logLock.unlock();
            }

            SimpleFuture<Boolean> future = new SimpleFuture();
            // The tracker starts with a count of 1 before any peer has answered.
            ackTracker.put(logIndex, new AppendEntryAckTracker(logIndex, 1, future));

            LOGGER.debug("Tracking AppendEntry for logIndex {}:{}", logIndex, entry);

            if (!CollectionUtil.isNullOrEmpty(peerNodes)) {
                int successCount = 0;
                // Writes go out one peer at a time; a failed write is logged and skipped without
                // retry, and the future is left to responses handled in
                // processAppendEntryResponse.
                for (Endpoint node : peerNodes) {
                    try {
                        boolean success = writeSync(node, entry);
                        if (success) {
                            successCount++;
                            // nextIndex records a successful write only; matchIndex is updated
                            // when the follower's acknowledgement arrives.
                            nextIndex.put(node, logIndex + 1);
                        } else {
                            LOGGER.error("Could not write packet to node:{}", node);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Failed to write packet to node {}", node, e);
                    }
                }

                LOGGER.debug("Packet was transmitted to {} nodes", successCount);
            } else {
                LOGGER.debug("No peer node in the cluster. will mark replication complete");
                // With no peers, this node alone is the majority, so the entry is committed and
                // the future completes at once.
                ackTracker.remove(logIndex);
                commitIndex = Math.max(commitIndex, logIndex);
                logs.commit(commitIndex);
                future.done(true);
            }

            return future;
        }

        LOGGER.error("This node is not a leader");
        // Followers and candidates cannot accept commands; sendReplicationRequest forwards them to
        // a known leader instead.
        throw new ReplicationException("Request can not be completed");
    }

    /**
     * Sends a replication request to the leader.
     *
     * @param req
     * @throws TransportException
     */
    public boolean sendReplicationRequest(ReplicationRequest req) throws TransportException {
        LOGGER.trace("Sending replication request:{}", req);

        // the leader to whom this request will be sent
        Endpoint leader = this.state.getLeader();
        // The request is written only when this node is not the leader and a leader is known;
        // otherwise false is returned.
        if (!this.state.isLeader() && leader != null) {
            LOGGER.info("Sending replication request to {}", leader);
            try {
                // Any failure from the transport is wrapped as TransportException for the caller.
                return transport.writeSync(leader, req);
            } catch (Exception e) {
                LOGGER.error("Could not write {} to endpoint {}", req, leader);
                throw new TransportException(e);
            }
        }

        return false;
    }

    public void shutdown() {
        LOGGER.info("Shutting down cluster node process...");
        transport.shutdown();
    }

    // -----------------------------------------------------------------------
    // Utils
    // -----------------------------------------------------------------------

    public static final ClusterNode newClusterNode(int port, String bindAddress, ClusterConfig cluster)
            throws ClusterNodeSetupException {
        try {
            LOGGER.info("Creating new instance of cluster node with cluster config:{}", cluster);
            // A blank or null bind address falls back to the detected local IP address.
            String ip = StringUtil.isBlank(bindAddress) ? NetworkUtil.getMyIpAddress() : bindAddress;
            String host = NetworkUtil.getHostName();
            // Both lookup failures are wrapped, so callers only handle ClusterNodeSetupException.
            return new ClusterNode(ip, port, host, cluster);
        } catch (SocketException e) {
            LOGGER.error("Unable to determine ip address:{}", e.getMessage());
            throw new ClusterNodeSetupException(e);
        } catch (UnknownHostException e) {
            LOGGER.error("Could not determine bind address:{}", e.getMessage());
            throw new ClusterNodeSetupException(e);
        }
    }

    // -----------------------------------------------------------------------
    // State Transitions of Node
    // -----------------------------------------------------------------------

    private void transitionInToLeader() {
        LOGGER.info("Transitioning into Leader from {}", state.getNodeRole().name());
        // Follower --> Candidate --> Leader
        if (state.isCandidate()) {
            // Stop the election and the missed-heartbeat monitor first, so neither can start a new
            // election once this node leads.
            electionRunner.cancelElections();
            monitor.cancel();
            generator.deploy();
            state.markLeader(this.endpoint);
            initializeNextIndex();
            initializeMatchIndex();
        } else {
            LOGGER.error("Invalid state transition from {} to Leader", state.getNodeRole().name());
        }
    }

    private void initializeNextIndex() {
        LOGGER.info("Initializing Next Index");
        logLock.lock();
        try {
            final long lastIndex = logs.getLastIndex();
            Set<Endpoint> nodes = cluster.getAllOtherNodesCopy(this.endpoint);
            // Example: a last index of 12 sets nextIndex 13 for every other node; this uses the
            // current config, not the peer set captured at construction.
            nodes.forEach(v -> nextIndex.put(v, lastIndex + 1));
        } catch (Exception e) {
            LOGGER.error("Unexpected exception while initializing nextIndex", e);
        } finally {
            logLock.unlock();
        }
    }

    private void initializeMatchIndex() {
        LOGGER.info("Initializing match index");
        logLock.lock();
        try {
            Set<Endpoint> nodes = cluster.getAllOtherNodesCopy(this.endpoint);
            // 0 means that no entry is yet known to be replicated on that follower.
            nodes.forEach(v -> matchIndex.put(v, 0L));
        } catch (Exception e) {
            LOGGER.error("Unexpected exception while initializing matchIndex", e);
        } finally {
            logLock.unlock();
        }

    }

    private void transitionInToCandidate() {
        LOGGER.info("Transitioning into Candidate from {}", state.getNodeRole().name());
        // Follower --> Candidate
        if (state.isFollower()) {
            // The monitor is suspended for the election and resumed, with a fresh timeout, when this
            // node falls back to follower, also after it has led.
            monitor.suspend();
            state.markCandidate();
            // The election runs for the term held in state after markCandidate.
            electionRunner.scheduleElection(state.getCurrentTerm());
        } else {
            LOGGER.error("Invalid state transition from {} to Candidate", state.getNodeRole().name());
        }
    }

    private void transitionInToFollower(final int term, final Endpoint leader) {
        LOGGER.trace("Transitioning into Follower: {}", state);
        // Follower --> a Follower
        if (state.isFollower()) {
            state.updateTerm(term);
            state.updateLeader(leader);
            state.updateVotedFor(null);
            return;
        }

        // Candidate --> Follower
        if (state.isCandidate()) {
            electionRunner.cancelElections();
            monitor.resume();
            // Candidates and leaders resume the suspended monitor and redeploy it, so the timeout
            // starts fresh.
            monitor.deploy();
        }

        // Leader --> Follower
        else if (state.isLeader()) {
            generator.cancel();
            monitor.resume();
            monitor.deploy();
        }

        // Need to deploy the monitor; even if there is no cluster
        else if (state.isRoleUnknown()) {
            // At startup the role is not yet set, so start's call lands here and deploys the
            // monitor for the first time.
            monitor.deploy();
        }

        // Every path other than follower-to-follower ends by recording the follower role, term and
        // leader.
        state.markFollower(term, leader);
    }

    // -----------------------------------------------------------------------
    // Election Runner
    // -----------------------------------------------------------------------

    final class ElectionRunner implements Runnable {

        private int term;
        private BallotBox ballotBox;
        private Set<Endpoint> clusterNodes;
        private Future<?> resultFuture;
        private Future<?> runnerFuture;

        public ElectionRunner(final Set<Endpoint> clusterNodes) {
            this.clusterNodes = clusterNodes;
            this.ballotBox = null;
        }

        @Override
        public void run() {
            try {
                LOGGER.info("Running leader election for term:{}", this.term);
                LOGGER.debug("Requesting votes from other nodes:{}", clusterNodes);

                // With no peers nothing is sent; the self-vote alone wins when declareResults
                // runs.
                if (CollectionUtil.isNullOrEmpty(clusterNodes)) {
                    return;
                }

                Pair<Long, Integer> pair = logs.getLastIndexAndTerm();
                RequestVote frame = new RequestVote(nodeId, term, pair.getFirst(), pair.getSecond());
                for (Endpoint n : clusterNodes) {
                    // Stops sending once cancelElections has cancelled this run.
                    if (!isActive()) {
                        return;
                    }
                    // Vote requests are asynchronous; replies come back through
                    // processRequestVoteResponse.
                    requestVote(n, frame);
                }

            } catch (Exception e) {
                LOGGER.error("Unexpected exception caught", e);
            }
        }

        private ChannelFuture requestVote(final Endpoint peerNode, final RequestVote frame) {
            return transport.write(peerNode, frame, new Closure() {

                @Override
                public void execute() {
                    LOGGER.trace("Successfully sent vote request to node:{}", peerNode);
                }

            }, new Closure() {

                @Override
                public void execute() {
                    LOGGER.info("Failed to send vote request to node:{}", peerNode);
                }
            });
        }

        private void castSelfVote() {
            castVote(new RequestVoteResponse(nodeId, this.term, true));
            // Recording the self-vote in state makes processRequestVote refuse other candidates in
            // this term.
            state.updateVotedFor(endpoint);
        }

        private void castVote(RequestVoteResponse ballot) {
            this.ballotBox.deposit(ballot);
        }

        private void deposite(RequestVoteResponse ballot) {
            this.ballotBox.deposit(ballot);
            if (isWon()) {
                LOGGER.info("Have won the election; State:{}", state);
                transitionInToLeader();
            }
        }

        public boolean isWon() {
            LOGGER.trace("Votes: {} and cluster size: {}", ballotBox.ballotCount(), clusterNodes.size());
            // A majority of peers plus self. Example: 2 peers give (3)/2 = 1, so 2 ballots win; 4
            // peers give 5/2 = 2, so 3 ballots win; 0 peers give 0, so the self-vote wins.
            return ballotBox.ballotCount() > (clusterNodes.size() + 1) / 2;
        }

        private boolean isActive() {
            return runnerFuture != null && !runnerFuture.isCancelled();
        }

        // -----------------------------------------------------------
        // Evaluate Results
        // -----------------------------------------------------------
        /**
         * Evaluates the results at lapse of election timeout. If quorum were not reached, new election will be scheduled with a incremented term.
         */
        public void declareResults() {
            LOGGER.trace("Evaluating election results...");
            stateLock.lock();
            try {
                // If result future was cancelled or the node has moved into a different state; this is a stale election.
                if (!resultFuture.isCancelled() && state.isCandidate()) {
                    if (isWon()) {
                        LOGGER.info("Have won the election; State:{}", state);
                        transitionInToLeader(); // this should convert to Leader state
                    } else {
                        // Lost across-the-board
                        LOGGER.info("Scheduling election with term:{}", term + 1);
                        // Raising the term before rescheduling makes the next election's requests
                        // and ballots carry the new term.
                        state.updateTerm(term + 1);
                        scheduleElection(term + 1);
                    }
                } else {
                    LOGGER.info("Leader Election has been abandoned");
                }
            } catch (Exception e) {
                LOGGER.error("Unexpected exception caught", e);
            } finally {
                stateLock.unlock();
            }
        }

        public void cancelElections() {
            if (resultFuture != null) {
                // Running tasks are interrupted as well as prevented from starting.
                resultFuture.cancel(true);
            }
            if (runnerFuture != null) {
                runnerFuture.cancel(true);
            }
        }

        public void scheduleElection(int term) {
            LOGGER.debug("Preparing election run for term {}", term);

            // Order matters: cancel old tasks, then reset ballots and term, then self-vote, so
            // late tasks from an older election cannot count ballots against the new box.
            cancelElections(); // first step is to cancel current elections if any
            ballotBox = new BallotBox(nodeId, term); // discard any previous ballots
            this.term = term; // associate the term of this election

            castSelfVote();

            LOGGER.trace("Submitting election runner for async execution");
            runnerFuture = GlobalThreadpool.instance().submit(this);
            LOGGER.trace("Submitting election result evaluation for async execution");
            // Results are evaluated once, ELECTION_TIMEOUT (5000 ms) after scheduling, unless the
            // election is cancelled first.
            resultFuture = GlobalThreadpool.instance().submit(this::declareResults, ELECTION_TIMEOUT,
                    TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Leader-side task that sends empty AppendEntry requests carrying the current term and
     * commitIndex; it is deployed on becoming leader and cancelled on stepping down.
     */
    final class HeartbeatGenerator {

        private Future<?> generator;

        /**
         * Sends a heartbeat to all peer nodes.
         */
        public void sendHeartbeat() {
            // Built once per round, so every peer gets the same term and commit index.
            AppendEntryRequest hb = AppendEntryRequest.newHeartbeatInstance(endpoint, state.getCurrentTerm(),
                    commitIndex);
            LOGGER.trace("Sending heartbeat to nodes:{}", peerNodes);
            for (final Endpoint pn : peerNodes) {
                // Writes are asynchronous, so one unreachable peer does not delay the others;
                // failures are only logged.
                transport.write(pn, hb, Closure.DO_NOTHING, new Closure() {

                    @Override
                    public void execute() {
                        LOGGER.error("Failed to send heartbeat to node:{}", pn);
                    }
                });
            }
        }

        public Future<?> deploy() {
            LOGGER.info("Deploying heartbeat Generator");

            // A still-pending task is cancelled first, so at most one scheduled task is held.
            if (this.generator != null && !this.generator.isDone()) {
                this.cancel();
            }

            // The first heartbeat goes out at once, then one every HEARTBEAT_FREQUENCY (4500 ms).
            generator = GlobalThreadpool.instance().schedule(this::sendHeartbeat, HEARTBEAT_FREQUENCY,
                    TimeUnit.MILLISECONDS);

            return generator;
        }

        public boolean cancel() {
            return generator.cancel(true);
        }
    }

    // -----------------------------------------------------------------------
    // Accessors
    // -----------------------------------------------------------------------

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public PeerNode getNodeId() {
        return nodeId;
    }

    public Set<Endpoint> getPeerNodes() {
        // Returns the node's own set, not a copy.
        return peerNodes;
    }

    // -----------------------------------------------------------------------
    // Builder
    // -----------------------------------------------------------------------

    @ToString
    public static class ClusterNodeBuilder {
        /**
         * Left at null or 0 unless set; a null bindAddress makes build use the detected IP
         * address.
         */
        private int port;
        private String bindAddress;
        private ClusterConfig cluster;

        ClusterNodeBuilder() {
        }

        public ClusterNodeBuilder port(int port) {
            this.port = port;
            return this;
        }

        public ClusterNodeBuilder bindAddress(String bindAddress) {
            this.bindAddress = bindAddress;
            return this;
        }

        public ClusterNodeBuilder cluster(ClusterConfig cluster) {
            this.cluster = cluster;
            return this;
        }

        public ClusterNode build() throws ClusterNodeSetupException {
            // Goes through newClusterNode, so address and host lookup errors surface here as
            // ClusterNodeSetupException.
            return newClusterNode(port, bindAddress, cluster);
        }
    }

    public static ClusterNodeBuilder builder() {
        // The builder's constructor is package-private, so other packages get a builder only
        // through this method.
        return new ClusterNodeBuilder();
    }
}
