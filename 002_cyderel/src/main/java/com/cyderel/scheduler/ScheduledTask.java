/*
 * Serializable Runnable that MasterScheduler times by getSchedule and logs by getId.
 */
package com.cyderel.scheduler;

import java.io.Serializable;

public interface ScheduledTask extends Runnable, Serializable {

	public String name();

	public Schedule getSchedule();

	public ErrorHandler getErrorHandler();

	public String getId();
}
