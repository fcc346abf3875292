/*
 * Serializable callback taking an ErrorCode; each ScheduledTask exposes one through
 * getErrorHandler.
 */
package com.cyderel.scheduler;

import java.io.Serializable;

public interface ErrorHandler extends Serializable {

	public void handle(ErrorCode errCode);

}
