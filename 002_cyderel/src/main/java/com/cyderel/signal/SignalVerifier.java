/*
 * Checks that a signal can run: it needs a fetch command with non-blank command text and at least
 * one action. A null or empty actions array fails, as does a missing command. A failure is logged
 * and returned as false without calling the error handler.
 */
package com.cyderel.signal;

import com.cyderel.common.util.StringUtil;
import com.cyderel.scheduler.ErrorHandler;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalVerifier implements Supplier<Boolean> {
	private static final Logger LOGGER = LoggerFactory.getLogger(SignalVerifier.class);
	private Signal signal;
	private ErrorHandler errorHandler;
	
	public SignalVerifier(Signal signal, ErrorHandler errorHandler) {
		this.signal = signal;
		this.errorHandler = errorHandler;
	}
	
	@Override
	public Boolean get() {
		FetchCommand fetchCommand = signal.getFetch();
		if(fetchCommand != null && !StringUtil.isBlank(fetchCommand.getCommand())) {
			if(signal.getActions() != null && signal.getActions().length != 0) {
				return true;
			}else {
				LOGGER.error("There are no actions configured for Signal: {}", signal);
				return false;
			}
		}else {
			LOGGER.error("FetchCommand is missing in Signal: {}", signal);
			return false;
		}
	}

}
