/*
 * Request body for a classification of one datasource schema at a given sensitivity, where only
 * the dataset definition list is left without @RequiredNotNull.
 */
package com.cyderel.web.rest.request;

import com.cyderel.entity.policy.DataClassification;
import com.cyderel.entity.policy.DataSensitivity;
import com.cyderel.web.RequiredNotNull;
import lombok.Data;

import java.util.List;

@Data
public class CreateClassificationRequest {

    @RequiredNotNull
    private String datasourceId;

    @RequiredNotNull
    private String schema;

    @RequiredNotNull
    private DataSensitivity sensitivity;

    private List<DataClassification.DatasetDefinition> classification;
}
