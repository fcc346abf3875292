/*
 * Records the last use time in epoch milliseconds, starting at construction; subclasses call
 * updateLastUsedOn on use, and idleTime returns milliseconds since then.
 */
package com.cyderel.datasource.connection;

import com.cyderel.common.util.DateTimeUtil;

public class IdleStateAware implements IdleStateTracker {

	private volatile long lastUsedOn;

	public IdleStateAware() {
		lastUsedOn = DateTimeUtil.epochMillsNow();
	}

	protected void updateLastUsedOn() {
		this.lastUsedOn = DateTimeUtil.epochMillsNow();
	}

	@Override
	public long lastUsedOn() {
		return lastUsedOn;
	}

	@Override
	public long idleTime() {
		return DateTimeUtil.epochMillsNow() - lastUsedOn;
	}

}
