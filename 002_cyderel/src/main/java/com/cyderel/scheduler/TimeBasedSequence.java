package com.cyderel.scheduler;

import com.cyderel.common.lang.Range;
import com.cyderel.common.util.DateTimeUtil;
import com.cyderel.common.util.StringUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates next date time sequence based on configured {@link Schedule}
 */
public class TimeBasedSequence implements DateTimeSequence {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimeBasedSequence.class);

    private static final int MAX_MONTH_DAYS = 31;
    private static final int MAX_WEEK_DAYS = 7;
    private static final int MAX_MONTHS = 12;
    private static final String COMMA = ",";
    private static final String SPACE = " ";

    @NonNull
    private Schedule schedule;

    /**
     * Sized one past the largest value so calendar numbers index bits directly and bit 0 stays
     * unused. Week days use ISO numbering, 1 = Monday to 7 = Sunday.
     */
    private final BitSet monthDays = new BitSet(32);
    private final BitSet months = new BitSet(13);
    private final BitSet weekDays = new BitSet(8);
    private final List<LocalTime> dayTimes = new ArrayList<>();

    /**
     * Parses the schedule into the bit sets and times nextDateTime reads; a bad schedule throws
     * IllegalArgumentException here.
     */
    public TimeBasedSequence(@NonNull Schedule schedule) {
	this.schedule = schedule;
	parseSchedule();
    }

    @Override
    public LocalDateTime nextDateTime() {
	return nextDateTime(DateTimeUtil.utcNow());
    }

    /**
     * Returns LocalDateTime of next schedule based on provided LocalDateTime.
     * 
     * @param reference Reference {@link LocalDateTime}
     */
    @Override
    public LocalDateTime nextDateTime(LocalDateTime reference) {
	LOGGER.debug("Next run from {}", reference);
	// Get next schedule date time
	Collections.sort(dayTimes);

	// Seconds and nanos are dropped, so times compare at minute precision.
	LocalTime timeRefrence = LocalTime.of(reference.getHour(), reference.getMinute());
	LocalTime nextRunTime = null;

	// Needs sorted times; the first one strictly after the reference wins.
	for (LocalTime time : dayTimes) {
	    if (time.isAfter(timeRefrence)) {
		nextRunTime = LocalTime.of(time.getHour(), time.getMinute());
		break;
	    }
	}

	boolean rollDate = false;

	// No time left today, so take the earliest time on the next day. Example: with times 09:00 and
	// 18:00 and reference 18:00:30, 18:00 is not after 18:00, so the result is 09:00 the next day.
	// Throws IndexOutOfBoundsException if no times were parsed.
	if (nextRunTime == null) {
	    nextRunTime = LocalTime.of(dayTimes.get(0).getHour(), dayTimes.get(0).getMinute());
	    rollDate = true;
	}

	LocalDate nextRunDate = LocalDate.of(reference.getYear(), reference.getMonth(), reference.getDayOfMonth());

	if (rollDate) {
	    nextRunDate = nextRunDate.plusDays(1);
	}

	// A day must match the month, month-day and week-day sets, and a later day starts at its
	// earliest time. Every combination of days recurs within 400 years, so a set no date meets
	// (e.g. day 31 of February) is rejected then.
	LocalDate lastDate = nextRunDate.plusYears(400);
	while (!(months.get(nextRunDate.getMonth().getValue()) && monthDays.get(nextRunDate.getDayOfMonth())
		&& weekDays.get(nextRunDate.getDayOfWeek().getValue()))) {
	    nextRunDate = nextRunDate.plusDays(1);
	    nextRunTime = LocalTime.of(dayTimes.get(0).getHour(), dayTimes.get(0).getMinute());
	    if (nextRunDate.isAfter(lastDate)) {
		throw new IllegalArgumentException("No date matches the day sequence " + schedule.getDayCron());
	    }
	}

	return LocalDateTime.of(nextRunDate, nextRunTime);
    }

    /**
     * Calling again appends the "at" times a second time and adds to the existing bits; nothing is
     * cleared.
     */
    void parseSchedule() {
	LOGGER.info("parsing schedule: {}", schedule);
	parseAt();
	parseDaySequence();
    }

    /**
     * "at" is a comma list of ISO clock times such as 09:30 or 09:30:15; duplicates are kept. With
     * no "at", "every" minutes from midnight give the times, e.g. every 15: 00:00, 00:15, ...
     */
    private void parseAt() {
	LOGGER.debug("Parsing 'At' value: {} from schedule {}", schedule.getAt(), schedule);

	if (StringUtil.isBlank(schedule.getAt()) && schedule.getEvery() > 0) {
	    for (long minute = 0; minute < 24 * 60; minute += schedule.getEvery()) {
		dayTimes.add(LocalTime.MIDNIGHT.plusMinutes(minute));
	    }
	    return;
	}

	if (StringUtil.isBlank(schedule.getAt())) {
	    LOGGER.error("'at' value in the schedule is blank");
	    throw new IllegalArgumentException("value for 'at' is blank");
	}

	// Slice
	String[] timeTokens = StringUtil.slice(schedule.getAt(), COMMA);

	for (String token : timeTokens) {
	    dayTimes.add(parseLocalTime(token));
	}
    }

    private void parseDaySequence() {
	String[] fields = StringUtil.slice(schedule.getDayCron(), SPACE);

	// Exactly three space-separated fields: month days, months, week days.
	if (fields == null || fields.length != 3) {
	    LOGGER.error("DaySequence must have 3 fields; found {} fields in expression {}", fields.length,
		    schedule.getDayCron());

	    throw new IllegalArgumentException("Day Sequence must have only 3 fields");
	}

	setDays(monthDays, fields[0], MAX_MONTH_DAYS);
	setMonths(months, fields[1]);
	setDays(weekDays, fields[2], MAX_WEEK_DAYS);
    }

    /**
     * Parses provided cron field and set the corresponding bits
     * 
     * @param bits  Bitset to update
     * @param field cron field value
     * @param max   maximum value
     */
    private void setDays(BitSet bits, String field, int max) {

	// Any "?" makes the whole field "*", e.g. "1,?" sets every day.
	if (field.contains("?")) {
	    field = "*";
	}

	setBits(bits, field, 1, max);
    }

    private void setMonths(BitSet bits, String value) {
	setBits(bits, value, 1, MAX_MONTHS);
    }

    /**
     * Each comma part adds bits, and BitSet.set excludes its end index, hence end + 1. Example:
     * "1-5,10" sets 1 to 5 and 10.
     */
    private void setBits(BitSet bits, String value, int min, int max) {
	String[] fields = StringUtil.slice(value, COMMA);

	for (String field : fields) {
	    Range<Integer> range = calculateRange(field, min, max);
	    // Inclusive start and end
	    bits.set(range.getStart(), range.getEnd() + 1);
	}
    }

    private Range<Integer> calculateRange(String field, int min, int max) {

	// Any "*" selects the full min..max range, whatever else the field holds.
	if (field.contains("*")) {
	    return new Range<Integer>(min, max);
	} else {

	    Range<Integer> range = null;

	    if (!field.contains("-")) {
		range = new Range<Integer>(parseInt(field), parseInt(field));
	    } else {

		String[] split = StringUtil.slice(field, "-");

		// More than one dash, e.g. "1-2-3", is rejected.
		if (split.length > 2) {
		    LOGGER.error("Invalid range expression: {}", field);
		    throw new IllegalArgumentException("Invalid Range expression:" + field);
		}

		// A single value becomes a one-point range. Both ends must lie in min..max with start <=
		// end, so "5-3" or month "13" fails.
		range = new Range<Integer>(parseInt(split[0]), parseInt(split[1]));

	    }

	    // Validate range

	    if (!(range.getStart() >= min && range.getEnd() >= min)
		    || !(range.getStart() <= max && range.getEnd() <= max) || range.getStart() > range.getEnd()) {
		LOGGER.error("Invalid range expression: {}", field);
		throw new IllegalArgumentException("Invalid Range expression:" + field);
	    }

	    return range;
	}

    }

    /**
     * Wraps NumberFormatException so every parse failure surfaces as IllegalArgumentException.
     */
    protected int parseInt(String val) {
	try {
	    return Integer.parseInt(val);
	} catch (NumberFormatException e) {
	    LOGGER.error("Exception parsing cron field {} as integer", val);
	    throw new IllegalArgumentException("Field value must be integer but was: " + val);
	}

    }

    /**
     * Parses string to {@link LocalTime}
     * 
     * @param val String to parse
     * @return LocalTime value
     */
    private LocalTime parseLocalTime(String val) {
	try {
	    // ISO-8601 local time; seconds parse, but nextDateTime ignores them.
	    return LocalTime.parse(val);
	} catch (DateTimeParseException e) {
	    LOGGER.error("Invalid time format in 'at' value: {}", val);
	    throw new IllegalArgumentException("Invalid clock time: " + val);
	}
    }

    /**
     * @return the monthDays
     */
    public BitSet getMonthDays() {
	// Getters return the live internal objects, so changes by callers affect later nextDateTime
	// calls.
	return monthDays;
    }

    /**
     * @return the months
     */
    public BitSet getMonths() {
	return months;
    }

    /**
     * @return the weekDays
     */
    public BitSet getWeekDays() {
	return weekDays;
    }

    /**
     * @return the dayTimes
     */
    public List<LocalTime> getDayTimes() {
	return dayTimes;
    }

}
