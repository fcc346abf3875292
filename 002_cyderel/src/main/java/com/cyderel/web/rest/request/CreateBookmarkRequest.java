/*
 * Bookmark body: the query is marked RequiredNotNull; name, schema and datasource are unmarked.
 */
package com.cyderel.web.rest.request;

import com.cyderel.web.RequiredNotNull;
import lombok.Data;

@Data
public class CreateBookmarkRequest {

	@RequiredNotNull
	private String query;

	private String name;

	private String schema;

	private String datasource;
}
