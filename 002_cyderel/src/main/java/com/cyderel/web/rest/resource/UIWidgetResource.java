package com.cyderel.web.rest.resource;

import com.cyderel.entity.UIWidget;
import com.cyderel.query.BadContextStateException;
import com.cyderel.web.Authenticate;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.request.CreateUIWidgetRequest;
import com.cyderel.web.rest.request.UpdateUIWidgetRequest;
import com.cyderel.web.rest.response.DefaultPayload;
import com.cyderel.web.rest.response.QueryExecutionResult;
import com.cyderel.web.rest.service.UIWidgetService;

import jakarta.annotation.security.PermitAll;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

/**
 * Widgets: a saved query on a datasource with its display state. share/{id} gives the widget
 * without a session (RequestContextInterceptor lets /api/widget/share through).
 */
@Path("api/widget")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UIWidgetResource {

	@Inject
	private UIWidgetService service;

	@POST
	@Authenticate
	public UIWidget create(CreateUIWidgetRequest request) throws DefaultApiException {
		return service.create(request);
	}

	@GET
	@Path("{id}")
	@Authenticate
	public UIWidget fetch(@PathParam("id") String id) throws DefaultApiException {
		return service.fetchWidget(id);
	}

	@PUT
	@Authenticate
	public UIWidget update(UpdateUIWidgetRequest request) throws DefaultApiException {
		return service.update(request);
	}

	@DELETE
	@Path("{id}")
	@Authenticate
	public DefaultPayload delete(@PathParam("id") String id) throws DefaultApiException {
		return service.delete(id) ? new DefaultPayload(ResponseCode.OPERATION_SUCCESSFUL)
				: new DefaultPayload(ResponseCode.OPERATION_FAILED, "widget not deleted");
	}

	/** Runs the widget's query; rows streamed as in /api/data/execute. */
	@GET
	@Path("{id}/data")
	@Authenticate
	public QueryExecutionResult data(@PathParam("id") String id)
			throws DefaultApiException, BadContextStateException {
		return new QueryExecutionResult(service.fetchWidgetData(id));
	}

	@GET
	@Path("share/{id}")
	@PermitAll
	public UIWidget share(@PathParam("id") String id) throws DefaultApiException {
		return service.fetchWidget(id);
	}
}
