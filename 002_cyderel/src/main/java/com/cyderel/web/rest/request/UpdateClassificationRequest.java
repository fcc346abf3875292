/*
 * Request body for updating a classification: id, datasourceId, schema and sensitivity carry
 * RequiredNotNull, while the list of dataset definitions has no such marker and may be absent.
 */
package com.cyderel.web.rest.request;

import com.cyderel.entity.policy.DataClassification;
import com.cyderel.entity.policy.DataSensitivity;
import com.cyderel.web.RequiredNotNull;

import java.util.List;

import lombok.Data;

@Data
public class UpdateClassificationRequest {

	@RequiredNotNull
	private String id;
	@RequiredNotNull
	private String datasourceId;

	@RequiredNotNull
	private String schema;

	@RequiredNotNull
	private DataSensitivity sensitivity;
	private List<DataClassification.DatasetDefinition> classification;

}
