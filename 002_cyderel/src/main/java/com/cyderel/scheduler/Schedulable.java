/*
 * Contract for objects exposing a Schedule, with KEY_SCHEDULE set to "schedule".
 */
package com.cyderel.scheduler;

public interface Schedulable {

    static final String KEY_SCHEDULE = "schedule";
	
    public Schedule getSchedule();
}
