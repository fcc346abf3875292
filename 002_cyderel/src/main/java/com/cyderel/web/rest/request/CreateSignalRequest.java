/*
 * Request body defining a signal against one datasource: how its data is fetched under a given
 * credential, an optional stopcock and transformation, the email actions to run, and the dispatch
 * frequency.
 */
package com.cyderel.web.rest.request;

import com.cyderel.common.lang.Credential;
import com.cyderel.signal.EmailAction;
import com.cyderel.signal.FetchCommand;
import com.cyderel.signal.Stopcock;
import com.cyderel.signal.Transformation;
import com.cyderel.web.RequiredNotNull;
import lombok.Data;

@Data
public class CreateSignalRequest {

    @RequiredNotNull
    private String name;

    private String description;

    @RequiredNotNull
    private String datasourceId;

    @RequiredNotNull
    private Credential credential;

    @RequiredNotNull
    private FetchCommand fetch;

    private Stopcock stopCock;

    private Transformation transformation;

    @RequiredNotNull
    private EmailAction[] emailActions;

    @RequiredNotNull
    private String dispatchFrequency;
}
