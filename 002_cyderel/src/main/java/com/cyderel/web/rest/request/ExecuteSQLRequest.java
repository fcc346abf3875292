/*
 * Request body holding SQL text to run on a connection, with an optional target schema.
 */
package com.cyderel.web.rest.request;

import com.cyderel.web.RequiredNotNull;
import lombok.Data;

@Data
public class ExecuteSQLRequest {

    @RequiredNotNull
    private String connectionId;

    private String targetSchema;

    @RequiredNotNull
    private String queryText;
}
