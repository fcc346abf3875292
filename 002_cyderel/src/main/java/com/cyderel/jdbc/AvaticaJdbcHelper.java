package com.cyderel.jdbc;

import com.cyderel.common.ApplicationException;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Collections;

import org.apache.calcite.avatica.AvaticaSeverity;
import org.apache.calcite.avatica.remote.Handler;
import org.apache.calcite.avatica.remote.JsonService;
import org.apache.calcite.avatica.remote.Service;

/**
 * Avatica JSON protocol answers the server gives outside the JDBC service itself.
 */
public final class AvaticaJdbcHelper {

	private static final int HTTP_UNAUTHORIZED = 401;

	private AvaticaJdbcHelper() {
	}

	/**
	 * An Avatica ErrorResponse (error code and SQL state for an unauthorized client) as JSON,
	 * with HTTP status 401. The exception's message is the error message; no stack trace is sent.
	 */
	public static Handler.HandlerResponse<String> unauthenticatedErrorResponse(Exception e) {
		String message = e.getMessage() == null ? e.toString() : e.getMessage();
		Service.ErrorResponse error = new Service.ErrorResponse(Collections.singletonList(message), message,
				Service.ErrorResponse.UNAUTHORIZED_ERROR_CODE, Service.ErrorResponse.UNAUTHORIZED_SQL_STATE,
				AvaticaSeverity.ERROR, null);
		try {
			return new Handler.HandlerResponse<>(JsonService.MAPPER.writeValueAsString(error), HTTP_UNAUTHORIZED);
		} catch (JsonProcessingException ex) {
			throw new ApplicationException("Failed to write Avatica error response", ex);
		}
	}
}
