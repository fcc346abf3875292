/*
 * Signals a failed operation for a named entity as an API exception: the string constructor wraps
 * the name in a payload coded OPERATION_FAILED, and the HTTP status it reports is 404 Not Found.
 */
package com.cyderel.persistence.ops;

import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.response.DefaultPayload;

import jakarta.ws.rs.core.Response;

public class ViewBuilderException extends DefaultApiException {
        private static final long serialVersionUID = 4281099191051486215L;

    public ViewBuilderException(DefaultPayload payload) {
        super(payload);
    }

    public ViewBuilderException(String entityName) {
        this(new DefaultPayload(ResponseCode.OPERATION_FAILED,entityName));
    }

    @Override
    public Response.StatusType getHttpStatusCode() {
        return Response.Status.NOT_FOUND;
    }
}
