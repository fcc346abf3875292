/*
 * Logs each reported error code by name at error level and takes no other action.
 */
package com.cyderel.scheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultErrorHandler implements ErrorHandler {

	private static final long serialVersionUID = 4535279337737757299L;
	private static final Logger LOGGER = LoggerFactory.getLogger(com.cyderel.signal.SignalGenerator.class);

	@Override
	public void handle(ErrorCode errCode) {

		LOGGER.error("Error : {} ", errCode.name());
	}

}
