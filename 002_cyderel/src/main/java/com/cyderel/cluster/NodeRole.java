/*
 * Roles a node can hold; NodeState starts every node at UNKNOWN.
 */
package com.cyderel.cluster;

public enum NodeRole {

    FOLLOWER,

    LEADER,

    CANDIDATE,

    UNKNOWN;

}
