package com.cyderel.cluster;

import static com.cyderel.TestServer.freePort;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Three servers on loopback, each a child JVM (ClusterNodeProcess) with its own home, HTTP port and
 * transport port, all listed in cluster.discovery.nodes. A write on a follower is read back from
 * the other nodes' own stores; after the leader stops, the two left elect a new one and a further
 * write reaches both; started again, the old leader gets the write it missed with the next one.
 */
class ClusterReplicationTest {

    private static final List<Node> NODES = new ArrayList<>();

    @BeforeAll
    static void startThreeNodes() throws Exception {
        int[] transport = {freePort(), freePort(), freePort()};
        String peers = "127.0.0.1:" + transport[0] + ",127.0.0.1:" + transport[1] + ",127.0.0.1:" + transport[2];
        for (int i = 0; i < 3; i++) {
            NODES.add(new Node(transport[i], peers));
        }
    }

    @AfterAll
    static void stopNodes() {
        NODES.forEach(Node::stop);
    }

    @Test
    void writeOnFollowerIsReadOnTheOtherNodesAndSurvivesLeaderLoss() throws Exception {
        Node leader = awaitLeader(NODES);
        Node follower = NODES.stream().filter(n -> n != leader).findFirst().get();
        // A follower connects to a leader it could not reach at start on its first forward, which
        // fails; the write is sent again until it goes through.
        await(follower, "write carol", "true"::equals);
        for (Node n : NODES) {
            await(n, "read carol", "FOUND"::equals);
        }

        leader.stop();
        List<Node> left = NODES.stream().filter(n -> n != leader).collect(Collectors.toList());
        Node newLeader = awaitLeader(left);
        Node other = left.stream().filter(n -> n != newLeader).findFirst().get();
        await(other, "write dave", "true"::equals);
        for (Node n : left) {
            await(n, "read dave", "FOUND"::equals);
        }

        // The old leader starts again with an empty log; the next write brings it the one it missed.
        leader.start();
        Node third = awaitLeader(NODES);
        await(third, "write erin", "true"::equals);
        for (Node n : NODES) {
            await(n, "read dave", "FOUND"::equals);
            await(n, "read erin", "FOUND"::equals);
        }
    }

    /** Waits until one of nodes leads and the others follow a known leader, twice in a row. */
    private static Node awaitLeader(List<Node> nodes) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        Node seen = null;
        while (System.currentTimeMillis() < end) {
            List<String> states = new ArrayList<>();
            for (Node n : nodes) {
                states.add(n.ask("state"));
            }
            Node leader = null;
            if (states.stream().filter("LEADER true"::equals).count() == 1
                    && states.stream().filter("FOLLOWER true"::equals).count() == nodes.size() - 1) {
                leader = nodes.get(states.indexOf("LEADER true"));
                if (leader == seen) {
                    return leader;
                }
            }
            seen = leader;
            Thread.sleep(500);
        }
        fail("no leader elected");
        return null;
    }

    private static void await(Node node, String command, Predicate<String> done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        String answer;
        while (!done.test(answer = node.ask(command))) {
            if (System.currentTimeMillis() > end) {
                fail(command + " on node " + node.transportPort + " answered " + answer);
            }
            Thread.sleep(500);
        }
    }


    /** One child JVM; its "@@ " lines are the answers, the rest (the log) goes to its home. */
    private static final class Node {
        final int transportPort;
        final String peers;
        final Path home;
        Process process;
        PrintWriter in;
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

        Node(int transportPort, String peers) throws Exception {
            this.transportPort = transportPort;
            this.peers = peers;
            home = Files.createTempDirectory(Paths.get("target"), "cluster-home").toAbsolutePath();
            FileUtils.copyDirectory(Paths.get("home").toFile(), home.toFile());
            Files.createDirectories(home.resolve("drivers"));
            Files.createDirectories(home.resolve("ui"));
            start();
        }

        /** Starts the JVM on this node's home and ports, again after stop. */
        void start() throws IOException {
            String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Xmx256m", "-Dhttp-server.connector.http.port=" + freePort(),
                    "-Dcluster.transport.port=" + transportPort, "-Dcluster.transport.bind_address=127.0.0.1",
                    "-Dcluster.discovery.nodes=" + peers, "-cp", cp, ClusterNodeProcess.class.getName());
            pb.environment().put("CYDEREL_HOME", home.toString());
            pb.redirectErrorStream(true);
            process = pb.start();
            in = new PrintWriter(process.getOutputStream(), true);
            Thread reader = new Thread(() -> {
                try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = out.readLine()) != null;) {
                        if (line.startsWith("@@ ")) {
                            answers.add(line.substring(3));
                        }
                    }
                } catch (IOException e) {
                    // the process ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        String ask(String command) throws InterruptedException {
            in.println(command);
            String answer = answers.poll(120, TimeUnit.SECONDS);
            if (answer == null) {
                fail("node " + transportPort + " gave no answer to " + command + (process.isAlive() ? "" : "; it exited"));
            }
            return answer;
        }

        void stop() {
            process.destroy();
            try {
                if (!process.waitFor(15, TimeUnit.SECONDS)) {
                    process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
            }
        }
    }
}
