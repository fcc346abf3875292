/*
 * Request body naming a schema on a connection, identified by connection id.
 */
package com.cyderel.web.rest.request;

import com.cyderel.web.RequiredNotNull;
import lombok.Data;

@Data
public class DatasourceResourceRequest {

    @RequiredNotNull
    private String connectionId;

    @RequiredNotNull
    private String schema;
}
