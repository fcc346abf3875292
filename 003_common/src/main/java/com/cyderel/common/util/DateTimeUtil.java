package com.cyderel.common.util;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class DateTimeUtil {

	/*
	 * Basic date formats
	 */
	public static final String DATE_FORMAT = "dd-MM-yyyy";
	/**
	 * 24-hour clock with minute resolution; seconds cannot be parsed.
	 */
	public static final String TIMESTAMP_FORMAT = "dd-MM-yyyy HH:mm";
	
	
	/*
	 * For parsing string date into LocalDate
	 */
	public static LocalDate parseDate(String text) throws DateTimeParseException {
		return LocalDate.parse(text, DateTimeFormatter.ofPattern(DATE_FORMAT));
	}
	
	/*
	 * For parsing string timestamp into LocalDateTime
	 */
	public static final LocalDateTime parseTimestamp(String val) {
		return LocalDateTime.parse(val, DateTimeFormatter.ofPattern(TIMESTAMP_FORMAT));
	}
	
	
	/*
	 * Current epoch milliseconds
	 */
	public static long epochMillsNow() {
		return Instant.now().toEpochMilli();
	}
	
	/*
	 * Epoch milliseconds of the start of the given date in the given time zone.
	 */
	public static final long epochMills(LocalDate date, ZoneId zoneId) {
		// Built from whole seconds times 1000, so the result always ends in 000. The same date in
		// different zones gives different values.
		return date.atStartOfDay(zoneId).toEpochSecond() * 1000l;
	}
	
	
	/*
	 * UTC time now
	 */
	public static LocalDateTime utcNow() {
		return LocalDateTime.ofInstant(Instant.now(), ZoneId.ofOffset("", ZoneOffset.UTC));
	}
	
	
	/*
	 * Difference between times
	 */
	public static Duration timeDiff(LocalDateTime nextTime, LocalDateTime baseTime) {
		return Duration.between(baseTime, nextTime);
	}
	
	
	/*
	 * Move month but keep the Day
	 */
	public static final LocalDate rollMonth(LocalDate date) {
		
		int monthCounter = 1;
		LocalDate anotherDate;
		for(anotherDate = date.plusMonths(monthCounter++); anotherDate.getDayOfMonth() != date.getDayOfMonth(); anotherDate = date.plusMonths(monthCounter++));
		return anotherDate;
	}
	
	
}
