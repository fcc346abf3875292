/*
 * Counts success and failure responses for one log index, alongside a future and the creation time
 * in epoch milliseconds. Lombok's @Data supplies the accessors, equals, hashCode and toString.
 */
package com.cyderel.cluster;

import com.cyderel.common.lang.SimpleFuture;
import com.cyderel.common.util.DateTimeUtil;

import lombok.Data;

@Data
public class AppendEntryAckTracker {
	private long				logIndex;
	private int					failed;
	private int					success;
	private SimpleFuture<Boolean> future;
	private long				ctime;

	
	public AppendEntryAckTracker(long logIndex, SimpleFuture<Boolean> future) {
		this(logIndex, 0, 0, future);
	}

	public AppendEntryAckTracker(long logIndex, int success, SimpleFuture<Boolean> future) {
		this(logIndex, 0, success, future);
	}
	
	public AppendEntryAckTracker(long logIndex, int failed, int success, SimpleFuture<Boolean> future) {
		this.logIndex = logIndex;
		this.failed	= failed;
		this.success = success;
		this.future = future;
		this.ctime = DateTimeUtil.epochMillsNow();
	}
	
	/**
	 * Total of responses seen so far; for example, 2 successes and 1 failure give 3.
	 */
	public int responseCount() {
		return failed + success;
	}
	
	public void increaseFailedCount() {
		this.failed++;
	}
	
	public void increaseSuccessCount() {
		this.success++;
	}
}
