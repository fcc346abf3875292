/*
 * Stopcock step of signal generation: apply logs at trace level and returns true for any grid, so
 * SignalGenerator always goes on to the transformation.
 */
package com.cyderel.signal;

import com.cyderel.common.lang.DataGrid;
import com.cyderel.scheduler.ErrorHandler;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopcockExecutor implements Function<DataGrid, Boolean> {
	private static final Logger LOGGER = LoggerFactory.getLogger(StopcockExecutor.class);
	private Stopcock stopcock;
	private ErrorHandler errorHandler;

	public StopcockExecutor(Stopcock stopcock, ErrorHandler errorHandler) {
		this.stopcock = stopcock;
		this.errorHandler = errorHandler;
	}
	
	@Override
	public Boolean apply(DataGrid dataGrid) {
		LOGGER.trace("Running stopcok");
		return true;
	}

}
