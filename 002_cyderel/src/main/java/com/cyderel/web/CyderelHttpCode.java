/*
 * Each constant is a JAX-RS status type, so it can be passed wherever a Response.StatusType is
 * taken, such as Response.status.
 */
package com.cyderel.web;

import jakarta.ws.rs.core.Response;

/**
 * HTTP statuses the server answers with that jakarta.ws.rs.core.Response.Status does not hold.
 */
public enum CyderelHttpCode implements Response.StatusType {

	UNPROCESSABLE_ENTITY(422, "Unprocessable Entity");

	private final int code;
	private final String reason;

	CyderelHttpCode(int code, String reason) {
		this.code = code;
		this.reason = reason;
	}

	@Override
	public int getStatusCode() {
		return code;
	}

	@Override
	public Response.Status.Family getFamily() {
		// The family follows the code's hundreds digit: 422 gives CLIENT_ERROR.
		return Response.Status.Family.familyOf(code);
	}

	@Override
	public String getReasonPhrase() {
		return reason;
	}
}
