/*
 * Holds a node's current term, role, known leader and vote, and guards role changes. Any role but
 * FOLLOWER can become FOLLOWER through markFollower, FOLLOWER becomes CANDIDATE through
 * markCandidate, and only CANDIDATE becomes LEADER through markLeader; any other move throws
 * InvalidStateUpdateException. Term and vote changes are written to the local settings store as a
 * ClusterSettings pair, while role and leader live only in memory. Storage failures are logged and
 * not thrown, so the fields can run ahead of what was stored.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.transport.Endpoint;
import com.cyderel.entity.ClusterSettings;
import com.cyderel.entity.Settings;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeState {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(NodeState.class);

    /**
     * The constructors overwrite this value; after that it only increases, through updateTerm.
     */
    private int currentTerm = 0;

    private NodeRole nodeRole;

    private Endpoint leader;

    /**
     * Vote held for the current term, or null once markFollower or markCandidate starts a new
     * term.
     */
    private Endpoint votedFor;

    /**
     * Fresh start: term 0 and no vote.
     */
    public NodeState(Endpoint host) {
        this(host, 0, null);
    }

    /**
     * Every node starts as UNKNOWN with the given term and vote and no leader, so its first
     * transition has to be markFollower.
     */
    public NodeState(Endpoint host, int currentTerm, Endpoint votedFor) {
        this.currentTerm = currentTerm;
        this.nodeRole = NodeRole.UNKNOWN;
        this.leader = null;
        this.votedFor = votedFor;
    }

    /**
     * Only a candidate may become leader; the given node is recorded as leader without touching
     * the term or the vote.
     */
    public void markLeader(Endpoint node) {
        if (isCandidate()) {
            nodeRole = NodeRole.LEADER;
            this.leader = node;
            return;
        }

        LOGGER.error("Invalid state update from {} to Leader", nodeRole.name());
        throw new InvalidStateUpdateException(
            "Rejected op=markLeader; node not a candidate");
    }

    /**
     * Allowed only from FOLLOWER, so an UNKNOWN node must pass through markFollower first.
     * Example: a follower at term 4 becomes a candidate at term 5 with no leader and no vote.
     */
    public void markCandidate() {
        if (isFollower()) {
            // updateTerm stores the new term together with the vote still held, because the vote
            // is cleared only in step 4.
            updateTerm(getCurrentTerm() + 1); // 1. current term is updated
            nodeRole = NodeRole.CANDIDATE; // 2. role is updated
            leader = null; // 3. no leader unless a AER is received
            votedFor = null; // 4. vote reset update
            return;
        }

        LOGGER.error("Invalid state update from {} to Candidate",
            nodeRole.name());
        throw new InvalidStateUpdateException("Invalid state update from "
            + nodeRole.name() + " to Candidate");
    }

    /**
     * Rejects only FOLLOWER to FOLLOWER. Example at term 3: markFollower(5, L) sets term 5 and
     * leader L, then stores (5, null); markFollower(3, L) keeps term 3 and the vote, and
     * updateTerm logs an error because the term did not grow.
     */
    public void markFollower(int term, Endpoint leader) {
        if (isFollower()) {
            LOGGER.error("Invalid state update from Follower to Follower");
            throw new InvalidStateUpdateException(
                "Invalid role update from Follower to Follower");
        }
        this.nodeRole = NodeRole.FOLLOWER;
        boolean newTerm = term > currentTerm;
        updateTerm(term);
        this.leader = leader;
        // The vote of the current term stays (a restart, or a candidate that meets the leader of
        // its own term). A new term's vote is cleared last, so the stored settings end with the
        // new term and a null vote.
        if (newTerm) {
            updateVotedFor(null);
        }
    }

    /**
     * Moves the term forward only; an equal or lower term is logged as an error and ignored. The
     * field changes before the write, so a failed write leaves memory ahead of storage.
     */
    public void updateTerm(int term) {
        if (term > currentTerm) {
            currentTerm = term;
            try {
                boolean success =
                    PersistenceServiceFactory.getPersistenceService()
                        .localSettingsOps().update(
                            new Settings(
                                new ClusterSettings(currentTerm, votedFor)));

                if (!success) {
                    LOGGER.error(
                        "Failed to update cluster settings; no error captured");
                }
            } catch (PersistenceException e) {
                LOGGER.error(
                    "Unexpected exception caught while updating cluster settings",
                    e);
            }
        } else {
            LOGGER.error("Invalid UpdateTerm operation {}->{}", currentTerm,
                term);
        }
    }

    /**
     * Always writes, even when the vote is unchanged, pairing it with the current term; the field
     * is set first, so a failed write is only logged.
     */
    public void updateVotedFor(Endpoint node) {
        this.votedFor = node;
        try {
            boolean success = PersistenceServiceFactory.getPersistenceService()
                .localSettingsOps().update(
                    new Settings(new ClusterSettings(currentTerm, node)));

            if (!success) {
                LOGGER.error(
                    "Failed to update cluster settings; no error captured");
            }
        } catch (PersistenceException e) {
            LOGGER.error(
                "Unexpected exception caught while updating cluster settings",
                e);
        }
    }

    /**
     * Changes only the in-memory leader, with no role check and nothing stored.
     */
    public void updateLeader(Endpoint leader) {
        LOGGER.info("Updating leader from {} to {} for current term {}",
            this.leader, leader, currentTerm);
        this.leader = leader;
    }

    public boolean isLeader() {
        return NodeRole.LEADER == nodeRole;
    }

    public boolean isCandidate() {
        return NodeRole.CANDIDATE == nodeRole;
    }

    public boolean isFollower() {
        return NodeRole.FOLLOWER == nodeRole;
    }

    public boolean isRoleUnknown() {
        return NodeRole.UNKNOWN == nodeRole;
    }

    @Override
    public String toString() {
        return "NodeState(currentTerm=" + this.getCurrentTerm() + ", nodeRole="
            + this.getNodeRole() + ", leader=" + this.getLeader() + ", votedFor="
            + this.getVotedFor() + ")";
    }

    public int getCurrentTerm() {
        return currentTerm;
    }

    public NodeRole getNodeRole() {
        return nodeRole;
    }

    public Endpoint getLeader() {
        return leader;
    }

    public Endpoint getVotedFor() {
        return votedFor;
    }

}
