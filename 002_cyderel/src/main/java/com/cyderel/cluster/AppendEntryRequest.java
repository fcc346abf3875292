/*
 * Message carrying a sender's term and endpoint, the previous index and term, a list of replicated
 * commands and the leader commit index. Jackson builds it through the annotated constructor, and
 * the builder offers a named way to set the same six values. newHeartbeatInstance produces the
 * variant with no entries. Values are set only at construction: the class has getters and no
 * setters.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.transport.Endpoint;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AppendEntryRequest implements JsonDataFrame {
	private static final long serialVersionUID = -3818192950101644471L;
	private int				term;
	private Endpoint				node;
	private long			prevIndex;
	private int				prevTerm;
	private List<ReplicatedCommand>		entries;
	private long			leaderCommitIndex;
	
	/**
	 * The parameter order, with node before term, differs from the field order, so build() and any
	 * direct caller must pass values in this order.
	 */
	@JsonCreator
	public AppendEntryRequest (@JsonProperty("node")		Endpoint node, 
			@JsonProperty("term")			int term, 
			@JsonProperty("prevIndex")		long prevIndex,
			@JsonProperty("prevTerm")		int prevTerm,	
			@JsonProperty("entries")		List<ReplicatedCommand> entries,
			@JsonProperty("leaderCommitIndex") long leaderCommitIndex) {
		
		this.node = node;		
		this.term = term;
		this.prevIndex = prevIndex;
		this.prevTerm = prevTerm;
		this.entries = entries;
		this.leaderCommitIndex = leaderCommitIndex;
	}
	
	/**
	 * Marks prevIndex and prevTerm as -1 and leaves entries null, since the builder's entries
	 * field is never set here. For example, term 3 and commitIndex 42 give prevIndex=-1,
	 * prevTerm=-1, entries=null and leaderCommitIndex=42.
	 */
	public static final AppendEntryRequest newHeartbeatInstance(Endpoint node, int term, long commitIndex) {
		return AppendEntryRequest.builder()
		.node(node)
		.term(term)
		.prevIndex(-1)
		.prevTerm(-1)
		.leaderCommitIndex(commitIndex)
		.build();
	}
	
	public static AppendEntryRequestBuilder builder() {
	       return new AppendEntryRequestBuilder();
	}
	
	@Override
	public String toString() {
		return "AppendEntryRequest(term=" + this.getTerm() + ", node=" + this.getNode() + ", prevIndex=" 
				+ this.getPrevIndex() + ", prevTerm=" + this.getPrevTerm() + ", entries=" + this.getEntries() + ", leaderCommitIndex=" 
				+ this.getLeaderCommitIndex() + ")";
	}

	public int getTerm() {
		return term;
	}

	public Endpoint getNode() {
		return node;
	}

	public long getPrevIndex() {
		return prevIndex;
	}

	public int getPrevTerm() {
		return prevTerm;
	}

	public List<ReplicatedCommand> getEntries() {
		return entries;
	}

	public long getLeaderCommitIndex() {
		return leaderCommitIndex;
	}
	
	
	/**
	 * Mutable builder whose setters return itself for chaining; any field left unset stays at its
	 * default, 0 for numbers and null for node and entries. Its constructor is package-private, so
	 * callers outside the package go through builder().
	 */
	public static class AppendEntryRequestBuilder {
		private Endpoint node;
		private int term;
		private long prevIndex;
		private int prevTerm;
		private List<ReplicatedCommand> entries;
		private long leaderCommitIndex;
		
		AppendEntryRequestBuilder() {
		}
		
		@JsonProperty("node")
		public AppendEntryRequestBuilder node(Endpoint node) {
			this.node = node;
			return this;
		}
		
		@JsonProperty("term")
		public AppendEntryRequestBuilder term(int term) {
			this.term = term;
			return this;
		}
		
		@JsonProperty("prevIndex")
		public AppendEntryRequestBuilder prevIndex(long prevIndex) {
			this.prevIndex = prevIndex;
			return this;
		}
		
		@JsonProperty("prevTerm")
		public AppendEntryRequestBuilder prevTerm(int prevTerm) {
			this.prevTerm = prevTerm;
			return this;
		}
		
		@JsonProperty("entries")
		public AppendEntryRequestBuilder entries(List<ReplicatedCommand> entries) {
			this.entries = entries;
			return this;
		}
		
		@JsonProperty("leaderCommitIndex")
		public AppendEntryRequestBuilder leaderCommitIndex(long leaderCommitIndex) {
			this.leaderCommitIndex = leaderCommitIndex;
			return this;
		}
		
		public AppendEntryRequest build() {
			return new AppendEntryRequest(node, term, prevIndex, prevTerm, entries, leaderCommitIndex);
		}
		
		@Override
		public String toString() {
			return "AppendEntryRequest.AppendEntryRequestBuilder(node=" + node + ", term=" + term + ", prevIndex=" 
					+ prevIndex + ", prevTerm=" + prevTerm + ", entries=" + entries + ", leaderCommitIndex=" 
					+ leaderCommitIndex + ")";
		}
	}
}
