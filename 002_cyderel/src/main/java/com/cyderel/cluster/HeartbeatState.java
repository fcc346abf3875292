/*
 * Holds the latest heartbeat and its arrival time, plus a read-and-clear flag that
 * HeartbeatMonitor polls.
 */
package com.cyderel.cluster;

import com.cyderel.common.util.DateTimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HeartbeatState {
	private static final Logger LOGGER = LoggerFactory.getLogger(HeartbeatState.class);
	
	private AppendEntryRequest heartbeat;
	private long receivedOn;
	private long lastCheckedOn;
	private boolean received;
		
	/**
	 * Clears the flag it returns, so a heartbeat followed by two checks yields true and then
	 * false. Being synchronized, a heartbeat set between the read and the clear is not lost.
	 */
	public synchronized boolean hasReceived() {
		lastCheckedOn = DateTimeUtil.epochMillsNow();		
		boolean rcvd = this.received;
		this.received = false;
		return rcvd;
	}
	
	public synchronized void setHeartbeat(AppendEntryRequest heartbeat) {
		LOGGER.trace("Updating heartbeat state:{}", heartbeat);
		this.heartbeat = heartbeat;
		this.received = true;
		this.receivedOn = DateTimeUtil.epochMillsNow();
	}

	@Override
	public String toString() {
		return "HeartbeatState(heartbeat=" + heartbeat + ", receivedOn=" + receivedOn 
			+ ", lastCheckedOn=" + lastCheckedOn + ", received=" + received + ")";
	}
}
