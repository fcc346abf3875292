/*
 * Body for a new rest source: datasource, name and query are marked RequiredNotNull; schema and
 * the parameter list are unmarked.
 */
package com.cyderel.web.rest.request;

import com.cyderel.entity.RestSource;
import com.cyderel.web.RequiredNotNull;
import lombok.Data;

import java.util.List;

@Data
public class CreateRestSourceRequest {

	@RequiredNotNull
	private String datasourceId;

	@RequiredNotNull
	private String name;

	private String schema;

	@RequiredNotNull
	private String query;

	private List<RestSource.Param> params;
}
