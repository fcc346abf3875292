/*
 * Read-only view of an object's last use time and idle duration.
 */
package com.cyderel.datasource.connection;

public interface IdleStateTracker {

	long lastUsedOn();

	long idleTime();
}
