/*
 * Contract for producing the next date-time, either from now or after a given reference.
 */
package com.cyderel.scheduler;

import java.time.LocalDateTime;

public interface DateTimeSequence {

	public LocalDateTime nextDateTime();

	public LocalDateTime nextDateTime(LocalDateTime ref);

}
