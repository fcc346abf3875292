/*
 * Checks a shared HeartbeatState on the global thread pool and runs the callback when no heartbeat
 * has arrived since the previous check. deploy schedules the check and cancel stops it. suspend
 * and resume turn checks into no-ops without unscheduling them.
 */
package com.cyderel.cluster;

import com.cyderel.common.lang.Closure;
import com.cyderel.common.lang.GlobalThreadpool;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks, once the timeout has passed, whether a heartbeat was received and runs the callback if not.
 */
public final class HeartbeatMonitor implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(HeartbeatMonitor.class);

	private HeartbeatState state;
	private Future<?> monitorFuture;
	private Closure callback;
	private final long timeout;
	/**
	 * Volatile, so a flag change made on another thread is seen by the pool thread on its next
	 * run.
	 */
	private volatile boolean suspended;

	public HeartbeatMonitor(HeartbeatState state, Closure callback, long timeout) {
		this.state = state;
		this.callback = callback;
		this.suspended = false;
		this.timeout = timeout;
	}

	public Future<?> deploy() {
		LOGGER.info("Scheduling heartbeat monitor thread");
		// Redeploying first cancels a schedule that is still running, so this monitor keeps only
		// its latest schedule.
		if (this.monitorFuture != null && !this.monitorFuture.isDone()) {
			cancel();
		}

		this.monitorFuture = GlobalThreadpool.instance().schedule(this,
				timeout, timeout, TimeUnit.MILLISECONDS);

		return this.monitorFuture;
	}

	public void cancel() {
		LOGGER.debug("Cancelling monitor future");
		this.monitorFuture.cancel(true);
	}

	public void suspend() {
		this.suspended = true;
	}

	public void resume() {
		this.suspended = false;
	}

	@Override
	public void run() {
		if (suspended) return;
		// Catching Throwable keeps any failure, including one from the callback, from leaving run.
		try {
			// timeout detected if no heartbeat is received since last check
			if (!this.state.hasReceived()) {
				LOGGER.info("missed heartbeat; heartbeat state:{}", state);
				// invoke the timeout handler
				this.callback.execute();
			} else {
				LOGGER.trace("Found heartbeat; state:{}", state);
			}
		} catch (Throwable t) {
			LOGGER.error("Unexpected exception caught", t);
		}
	}

	@Override
	public String toString() {
		return "Heartbeat Monitor";
	}
}
