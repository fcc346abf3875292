package com.cyderel.cluster;

public interface ClusteredProcess {
	
	/**
	 * Joins this node to the configured cluster.
	 */
	void joinCluster() throws ClusterNodeSetupException;
	
	/**
	 * Takes this node out of the cluster.
	 */
	void leaveCluster();
	
	/**
	 * Handles an append entry (or heartbeat) request from the leader.
	 * 
	 * @param frame the received request
	 * @return the response to send back, or null if none
	 */
	AppendEntryResponse processAppendEntry(AppendEntryRequest frame);
	
	/**
	 * Handles a vote request from a candidate.
	 */
	RequestVoteResponse processRequestVote(RequestVote frame);
	
	void processAppendEntryResponse(AppendEntryResponse frame);
	
	void processRequestVoteResponse(RequestVoteResponse frame);
}
