/*
 * Failure kinds an ErrorHandler receives, each concerning a data source.
 */
package com.cyderel.scheduler;

public enum ErrorCode {
	DATASOURCE_NOT_FOUND, DATASOURCE_CONNECTION_FAILED, DATASOURCE_COMMAND_EXECUTION_FAILED;
}
