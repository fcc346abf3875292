/*
 * Contract that turns a DataGrid plus context entries into output bytes.
 */
package com.cyderel.scheduler;

import com.cyderel.common.lang.DataGrid;

public interface OutputHandler {

	
	public byte[] process(DataGrid grid, OutputHandlerContext context);
}
