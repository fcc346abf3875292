package com.cyderel.cluster;

import static com.cyderel.TestServer.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderel.cluster.transport.ClusterTransport;
import com.cyderel.cluster.transport.Endpoint;
import com.cyderel.cluster.transport.JsonPipelineFactory;
import com.cyderel.cluster.transport.PeerNode;
import com.cyderel.common.config.Configuration;
import com.cyderel.common.lang.Closure;
import com.cyderel.entity.ClusterSettings;
import com.cyderel.entity.Settings;
import com.cyderel.persistence.PersistenceService;
import com.cyderel.persistence.PersistenceServiceFactory;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cluster parts that a three-node run does not reach on purpose: a restart on a stored vote, a
 * leader that steps down, a connect that completes before it is tracked, and the log's bounds.
 */
class ClusterPartsTest {

    @TempDir
    Path dir;

    @Test
    void nodeStartedAgainKeepsItsTermAndItsVoteForAPeer() throws Exception {
        PersistenceService<?> store = PersistenceServiceFactory.loadPersistenceService("jdbc:h2:file:" + dir.resolve("cyderel"), false);
        try {
            store.localSettingsOps().save(new Settings(new ClusterSettings()));
            Endpoint self = new Endpoint("127.0.0.1", 9381);
            NodeState before = new NodeState(self);
            before.markFollower(0, null);
            before.updateTerm(3);
            // a granted vote names the candidate of the RequestVote frame, a PeerNode
            before.updateVotedFor(new PeerNode("127.0.0.1", 9382, "peer"));

            // what ClusterNode.start does
            ClusterSettings cs = store.localSettingsOps().getClusterSettings();
            NodeState after = new NodeState(self, cs.getCurrentTerm(), cs.getVotedFor());
            after.markFollower(0, null);
            assertEquals(3, after.getCurrentTerm());
            assertEquals(new Endpoint("127.0.0.1", 9382), after.getVotedFor());
        } finally {
            store.dispose();
        }
    }

    @Test
    void leaderThatStepsDownForAHigherTermStandsAgainWhenNoHeartbeatComes() throws Exception {
        Configuration.loadConfigurations(Paths.get("home", "conf"));
        PersistenceService<?> store = PersistenceServiceFactory.loadPersistenceService("jdbc:h2:file:" + dir.resolve("cyderel"), false);
        int port = freePort();
        System.setProperty("cluster.discovery.nodes", "127.0.0.1:" + port);
        ClusterNode node = new ClusterNode("127.0.0.1", port, "solo", new ClusterConfig("solo", DiscoveryType.STATIC));
        try {
            node.start();
            // alone, the node misses a heartbeat, stands and wins by its own vote
            await(node::isLeader);
            int term = node.currentTerm();
            node.processRequestVote(new RequestVote(new PeerNode("127.0.0.1", freePort(), "peer"), term + 1, 0, 0));
            assertFalse(node.isLeader());
            // no leader of term + 1 sends a heartbeat, so the node stands and leads again
            await(() -> node.currentTerm() > term + 1 && node.isLeader());
        } finally {
            node.shutdown();
            System.clearProperty("cluster.discovery.nodes");
            store.dispose();
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    void connectThatSucceedsBeforeItIsTrackedLeavesNoReconnectionLoop() {
        EmbeddedChannel channel = new EmbeddedChannel();
        // the connect completes, and its listener runs, before connect returns
        ClusterTransport transport = new ClusterTransport(freePort(), new JsonPipelineFactory()) {
            @Override
            public ChannelFuture connect(Endpoint node, ChannelFutureListener listener) {
                ChannelFuture f = channel.newSucceededFuture();
                try {
                    listener.operationComplete(f);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return f;
            }
        };
        try {
            // nothing registered for the node, so the write starts connecting
            transport.write(new Endpoint("127.0.0.1", 9382), new PidRequest(null), Closure.DO_NOTHING, Closure.DO_NOTHING);
            assertEquals(0, transport.unreachableNodes());
        } finally {
            transport.shutdown();
        }
    }

    @Test
    void logHasNoEntryBeforeItsFirst() {
        assertFalse(new ReplicatedLogStore().hasEntry(-1));
    }
}
