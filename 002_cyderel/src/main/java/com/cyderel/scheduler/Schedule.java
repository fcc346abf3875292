package com.cyderel.scheduler;

import java.util.Arrays;
import java.util.TimeZone;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stored inside a signal's JSON, so Jackson needs the no-arg constructor.
 */
@Data
@NoArgsConstructor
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

    /**
     * A signal's dispatchFrequency: "WHEN [MONTH-DAYS MONTHS WEEK-DAYS]". WHEN is a comma list of
     * UTC clock times ("at", e.g. 09:30,18:00) or a number of minutes ("every", counted from
     * midnight UTC); the day fields default to "* * *". Examples: "09:30 * * 1-5", "15". Nothing is
     * checked here: TimeBasedSequence rejects a bad schedule when it is due to be scheduled.
     */
    public static Schedule of(String frequency) {
	if (frequency == null) {
	    return null;
	}
	String[] parts = frequency.trim().split("\\s+");
	String dayCron = parts.length == 1 ? "* * *" : String.join(" ", Arrays.copyOfRange(parts, 1, parts.length));
	return parts[0].matches("\\d{1,9}") ? new Schedule(Long.parseLong(parts[0]), dayCron) : new Schedule(parts[0], dayCron);
    }

}
