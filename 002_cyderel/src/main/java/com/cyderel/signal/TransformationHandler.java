/*
 * Transformation step of signal generation: apply returns the grid it was given, unchanged, so the
 * actions receive the fetched grid as it is.
 */
package com.cyderel.signal;

import com.cyderel.common.lang.DataGrid;
import com.cyderel.scheduler.ErrorHandler;

import java.util.function.Function;

public class TransformationHandler implements Function<DataGrid, DataGrid> {
	private Transformation transformation;
	private ErrorHandler errorHandler;

	public TransformationHandler(Transformation transformation, ErrorHandler errorHandler) {
		this.transformation = transformation;
		this.errorHandler = errorHandler;
	}

	@Override
	public DataGrid apply(DataGrid dataGrid) {
		return dataGrid;
	}

}
