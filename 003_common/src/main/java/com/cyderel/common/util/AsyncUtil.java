/*
 * Sleeps for a duration at millisecond precision and swallows interruption, which leaves the
 * thread's interrupt flag cleared afterwards.
 */
package com.cyderel.common.util;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class AsyncUtil {

	
	public static final void waitQuietly(Duration duration) {
		Objects.requireNonNull(duration, "duration is null");
		
		try {
			TimeUnit.MILLISECONDS.sleep(duration.toMillis());
		} catch (InterruptedException e) {}
	}
}
