/*
 * Request body that sets the target schema for a connection, identified by its id.
 */
package com.cyderel.web.rest.request;

import com.cyderel.web.RequiredNotNull;
import lombok.Data;

@Data
public class SetTargetSchemaRequest {

    @RequiredNotNull
    private String connectionId;

    @RequiredNotNull
    private String schema;
}
