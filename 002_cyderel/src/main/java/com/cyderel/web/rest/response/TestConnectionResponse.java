package com.cyderel.web.rest.response;

import lombok.Data;

@Data
public class TestConnectionResponse {

	private boolean success;
	private String message;

	public TestConnectionResponse(boolean success, String message) {
		this.success = success;
		this.message = message;
	}
}
