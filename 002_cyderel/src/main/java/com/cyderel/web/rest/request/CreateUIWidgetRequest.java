/*
 * Widget body: only datasourceId is marked RequiredNotNull; schema, query, name and state are
 * unmarked.
 */
package com.cyderel.web.rest.request;

import com.cyderel.web.RequiredNotNull;
import lombok.Data;

@Data
public class CreateUIWidgetRequest {

	@RequiredNotNull
	private String datasourceId;

	private String schema;

	private String query;

	private String name;

	private String state;
}
