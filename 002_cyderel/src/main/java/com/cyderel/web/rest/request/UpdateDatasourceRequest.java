package com.cyderel.web.rest.request;

import com.cyderel.web.RequiredNotNull;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The fields of CreateDatasourceRequest plus the id of the datasource to replace.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class UpdateDatasourceRequest extends CreateDatasourceRequest {

	@RequiredNotNull
	private String datasourceId;
}
