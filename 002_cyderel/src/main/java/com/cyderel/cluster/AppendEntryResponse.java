/*
 * Reply to an append entry request, carrying the responder's term, a success flag, an index and
 * the responder's endpoint; Jackson builds it through the annotated constructor.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.transport.Endpoint;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AppendEntryResponse implements JsonDataFrame {
	private static final long serialVersionUID = 6211177808866336200L;
	private int 		term;
	private boolean		success;
	private long		prevIndex;
	private Endpoint 	endpoint;
	
	/**
	 * Uses -1 as the index when the caller has none to report.
	 */
	public AppendEntryResponse(int term, boolean success, Endpoint endpoint) {
		this(term, success, -1, endpoint);
	}

	/**
	 * The JSON property named index fills the prevIndex field.
	 */
	@JsonCreator
	public AppendEntryResponse (@JsonProperty("term") int term, 
			@JsonProperty("success") boolean success, 
			@JsonProperty("index") long index,
			@JsonProperty("endpoint") Endpoint endpoint) {
		this.term = term;
		this.success = success;
		this.prevIndex = index;
		this.endpoint = endpoint;
	}
	
	@Override
	public String toString() {
		return "AppendEntryResponse(term=" + this.getTerm() + ", success=" + this.isSuccess() + ", prevIndex=" + this.getPrevIndex() 
			+ ", endpoint=" + this.getEndpoint() + ")";
	}

	public int getTerm() {
		return term;
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * success is the only field that can change after construction.
	 */
	public void setSuccess(boolean success) {
		this.success = success;
	}

	public long getPrevIndex() {
		return prevIndex;
	}

	public Endpoint getEndpoint() {
		return endpoint;
	}
}
