/*
 * Checks a Signal's configuration and handles its actions. validate returns false when the fetch
 * command or the actions are missing. fetch throws SignalException when the command is missing.
 * action prints each action. It is distinct from com.cyderel.signal.SignalGenerator, which
 * TaskSupplier uses as the scheduled task.
 */
package com.cyderel.scheduler;

import com.cyderel.common.util.StringUtil;
import com.cyderel.signal.FetchCommand;
import com.cyderel.signal.Signal;
import com.cyderel.signal.SignalAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalGenerator {
	private static final Logger LOGGER = LoggerFactory.getLogger(SignalGenerator.class);

	private TemplateCache templateCache;

	public SignalGenerator() {
		LOGGER.info("Configuring SignalGenerator");
		templateCache = new TemplateCache();
	}

	public boolean validate(Signal signal) {

		FetchCommand expression = signal.getFetch();

		if (expression == null || StringUtil.isBlank(expression.getCommand())) {
			LOGGER.error("FetchCommand is missing in Signal: {}", signal);
			return false;
		}

		if (signal.getActions() == null || signal.getActions().length == 0) {
			LOGGER.error("There are no actions configured for Signal: {}", signal);
			return false;
		}

		return true;
	}

	/**
	 * Throws instead of returning false, so callers must handle SignalException; actions are not
	 * checked here.
	 */
	public void fetch(Signal signal) throws SignalException {

		FetchCommand expression = signal.getFetch();

		if (expression == null || StringUtil.isBlank(expression.getCommand())) {
			LOGGER.error("FetchCommand is missing in Signal: {}", signal);
			throw new SignalException("FetchCommand is missing in signal");
		}
	}

	public boolean evalStopcock() {

		return false;
	}

	public void transform() {

	}

	/**
	 * Returns after logging when actions are null or empty; otherwise prints each action's
	 * toString to standard output in array order.
	 */
	public void action(Signal signal) {
		if (signal.getActions() == null || signal.getActions().length == 0) {
			LOGGER.error("There are no actions configured for Signal: {}", signal);
			return;
		}

		for (SignalAction action : signal.getActions()) {
			System.out.println(action);
		}

	}

	public void test() {

	}

}
