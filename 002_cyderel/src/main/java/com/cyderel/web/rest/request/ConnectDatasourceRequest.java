/*
 * Request body naming the one datasource to connect, by its id.
 */
package com.cyderel.web.rest.request;

import com.cyderel.web.RequiredNotNull;
import lombok.Data;

@Data
public class ConnectDatasourceRequest {

    @RequiredNotNull
    private String datasourceId;
}
