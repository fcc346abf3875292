package com.cyderel.scheduler;

import java.util.TimeZone;

import lombok.Data;

@Data
public class Schedule {

    private String at;
    private long every;
    private String dayCron;
    private TimeZone timezone;

    /**
     * "at" constructors set every to 0, "every" constructors set at to null, and two-argument
     * forms leave timezone null.
     */
    public Schedule(long every, String dayCron) {
	this(null, every, dayCron, null);
    }

    public Schedule(long every, String dayCron, TimeZone timezone) {
	this(null, every, dayCron, timezone);
    }

    public Schedule(String at, String dayCron) {
	this(at, 0, dayCron, null);
    }

    public Schedule(String at, String dayCron, TimeZone timezone) {
	this(at, 0, dayCron, timezone);
    }

    public Schedule(String at, long every, String dayCron, TimeZone timezone) {
	this.at = at;
	this.every = every;
	this.dayCron = dayCron;
	this.timezone = timezone;
    }

}
