/*
 * Runs one signal as a scheduled task: each run checks the signal's definition, fetches a data
 * grid from its datasource, passes the grid through the stopcock and the transformation, then
 * hands the result to every configured action. Every step gets the same SignalErrorHandler, whose
 * handle method sets the volatile stop flag. generateSignal reads that flag after each step and
 * ends the run early when it is set. The task id is a new UUID for each instance, while the
 * schedule is read from the signal.
 */
package com.cyderel.signal;

import com.cyderel.common.lang.DataGrid;
import com.cyderel.common.util.UUIDGenerator;
import com.cyderel.scheduler.DefaultErrorHandler;
import com.cyderel.scheduler.ErrorCode;
import com.cyderel.scheduler.ErrorHandler;
import com.cyderel.scheduler.Schedule;
import com.cyderel.scheduler.ScheduledTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalGenerator implements ScheduledTask {
	private static final long serialVersionUID = 7922281963685711196L;
	private static final Logger LOGGER = LoggerFactory.getLogger(SignalGenerator.class);
	private static final String NAME = "signal-generator";
	private String id;
	private ErrorHandler errorHandler;
	private Signal signal;
	/**
	 * Set only through SignalErrorHandler and cleared when a run starts. It is volatile so that a
	 * write made on another thread is seen by the next check in generateSignal.
	 */
	private volatile boolean stop;

	public SignalGenerator(Signal signal) {
		this.signal = signal;
		// The inner handler is tied to this instance, so an error it handles sets this generator's
		// stop flag and no other.
		errorHandler = new SignalErrorHandler();
		id = UUIDGenerator.uuid();
		stop = false;
	}

	@Override
	public void run() {
		LOGGER.info("Generating signal {}", signal.getId());
		// An error stops only the run it occurred in.
		stop = false;
		generateSignal();
	}

	/**
	 * The order matters: the fetched grid is the input to the stopcock and the transformation, and
	 * the transformed grid is what the actions receive. A false result from validation or the
	 * stopcock ends the run with a log line, not through the stop flag.
	 */
	private void generateSignal() {
		boolean valid = validateSignal();
		if (valid) {
			if (stop) {
				LOGGER.error("Unexpected error in signal generation;stopping signal generation process");
				return;
			}
			DataGrid dataGrid = processFetchCommand();
			if (stop) {
				LOGGER.error("Unexpected error in fetch command processing;stopping signal generation process");
				return;
			}
			boolean stopcockPassed = processStopCock(dataGrid);
			if (stopcockPassed) {
				if (stop) {
					LOGGER.error("Unexpected error in stopcock processing;stopping signal generation process");
					return;
				}
				dataGrid = doTransformation(dataGrid);
				if(stop) {
					LOGGER.error("Unexpected error in transformation processing;stopping signal generation process");
					return;
				}
				handleAction(dataGrid);
			} else {
				LOGGER.info("Stopcock stoped, signal processing");
			}
		} else {
			LOGGER.error("Signal is not valid, So Stopping signal generation process");
		}
	}
	
	private void handleAction(DataGrid dataGrid) {
		// A new handler is built for each action on every run. Stop is not checked between
		// actions, so the later actions still get the grid after an earlier one reports an error.
		for(SignalAction action: signal.getActions()) {
			SignalActionHandler handler = SignalActionHandlerFactory.newSignalActionHandler(action, errorHandler);
			handler.handleAction(dataGrid);
		}
	}

	private DataGrid doTransformation(DataGrid dataGrid) {
		TransformationHandler handler = new TransformationHandler(signal.getTransformation(), getErrorHandler());
		return handler.apply(dataGrid);
	}

	private boolean processStopCock(DataGrid dataGrid) {
		StopcockExecutor executor = new StopcockExecutor(signal.getStopCock(), errorHandler);
		return executor.apply(dataGrid);
	}

	private DataGrid processFetchCommand() {
		FetchCommandExecutor executor = new FetchCommandExecutor(signal.getDatasourceId(), signal.getFetch(),
				signal.getCredential(), errorHandler);
		return executor.apply(true);
	}

	private boolean validateSignal() {
		SignalVerifier validator = new SignalVerifier(signal, errorHandler);
		return validator.get();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String name() {
		return NAME;
	}

	@Override
	public Schedule getSchedule() {
		return signal.getSchedule();
	}

	/**
	 * Turns any reported error code into an error log line and a stop request for the current run.
	 * All other handling is inherited from DefaultErrorHandler.
	 */
	public class SignalErrorHandler extends DefaultErrorHandler {
		private static final long serialVersionUID = 5820186753912743026L;

		@Override
		public void handle(ErrorCode errCode) {
			LOGGER.error("Error {} occured in signal generation, so stopping this signal", errCode.name());
			stopSignal();
		}

	}
	
	@Override
	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}

	private void stopSignal() {
		this.stop = true;
	}
}
