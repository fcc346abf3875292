/*
 * DateTimeSequence whose two methods both return null, with or without a reference time.
 */
package com.cyderel.scheduler;

import java.time.LocalDateTime;

public class FixedRateSequence implements DateTimeSequence {

	@Override
	public LocalDateTime nextDateTime() {
		return null;
	}

	@Override
	public LocalDateTime nextDateTime(LocalDateTime ref) {
		return null;
	}

}
