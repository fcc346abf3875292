/*
 * Error or status payload for API responses, holding a response code, a message and an optional
 * trace object; the message is either given directly or taken from the code.
 */
package com.cyderel.web.rest.response;

import com.cyderel.web.ResponseCode;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@NoArgsConstructor
public class DefaultPayload {

	private ResponseCode code;
	private String message;
	@Setter
	private Object trace;

	public DefaultPayload(String msg) {
		this.message = msg;
	}

	/**
	 * A null code throws at code.val().
	 */
	public DefaultPayload(ResponseCode code) {
		this.code = code;
		this.message = code.val();
	}

	/**
	 * code.val() is used as a format string, so too few args make String.format throw, while extra
	 * ones are ignored.
	 */
	public DefaultPayload(ResponseCode code, Object... args) {
		this.code = code;
		this.message = String.format(code.val(), args);
	}

	public static final DefaultPayload instance(Object ticketId, ResponseCode code, Object... args) {
		DefaultPayload pl = new DefaultPayload(code, args);
		pl.setTrace(ticketId);
		return pl;
	}

	public static final DefaultPayload instance(String msg, Object ticketId) {
		DefaultPayload pl = new DefaultPayload(msg);
		pl.setTrace(ticketId);
		return pl;
	}

}
