package com.cyderel.web.rest;

import lombok.Data;

/**
 * An API response as JSON: {header, payload}.
 */
@Data
public class ApiResponse {

	private ApiResponseHeader header;

	private Object payload;

	public ApiResponse(ApiResponseHeader header) {
		this.header = header;
	}
}
