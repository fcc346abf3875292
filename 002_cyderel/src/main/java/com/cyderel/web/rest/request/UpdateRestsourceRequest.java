package com.cyderel.web.rest.request;

import com.cyderel.entity.RestSource;
import com.cyderel.web.RequiredNotNull;
import lombok.Data;

import java.util.List;

/**
 * Has no name: an update keeps the stored rest source's name.
 */
@Data
public class UpdateRestsourceRequest {

	@RequiredNotNull
	private String restSourceId;

	@RequiredNotNull
	private String datasourceId;

	private String schema;

	@RequiredNotNull
	private String query;

	private List<RestSource.Param> params;
}
