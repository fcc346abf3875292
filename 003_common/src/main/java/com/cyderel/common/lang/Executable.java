/*
 * A FutureTask that tells the graph vertex owning it how it ended. FutureTask calls done() once
 * the task completes, whether normally, by an exception or by cancel. Only cancel goes to the
 * vertex's cancelled; a task that threw an exception is reported as finished.
 */
package com.cyderel.common.lang;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Executable<I, O> extends FutureTask<O> {

	private final static Logger LOGGER = LoggerFactory.getLogger(Executable.class);

	private int index;

	/**
	 * Receives the completion callback; set by both constructors, so done() never sees it null.
	 */
	private DirectAcyclicGrpah.Vertex<I, O> parent;

	Executable(Callable<O> c, DirectAcyclicGrpah.Vertex<I, O> parent) {
		super(c);
		this.parent = parent;
	}

	Executable(Runnable r, O result, DirectAcyclicGrpah.Vertex<I, O> parent) {
		super(r, result);
		this.parent = parent;
	}

	@Override
	protected void done() {
		if (isCancelled()) {
			LOGGER.info("Task {} has been cancelled.", this);
			this.parent.cancelled(this);
		} else {
			LOGGER.trace("Completed: {}", this);
			this.parent.finished(this);
		}
	}

	@Override
	public String toString() {
		return parent + ":exec{" + this.index + "} " + super.toString();
	}
}
