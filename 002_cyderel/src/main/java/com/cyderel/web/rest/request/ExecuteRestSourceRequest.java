/*
 * Names the rest source to run and supplies its parameter values; both fields are marked
 * RequiredNotNull.
 */
package com.cyderel.web.rest.request;

import com.cyderel.web.RequiredNotNull;
import lombok.Data;

import java.util.Map;

@Data
public class ExecuteRestSourceRequest {

	@RequiredNotNull
	private String restSourceId;

	/**
	 * Parameter values by parameter name.
	 */
	@RequiredNotNull
	private Map<String, Object> values;
}
