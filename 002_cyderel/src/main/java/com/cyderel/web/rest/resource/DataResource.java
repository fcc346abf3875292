/*
 * JAX-RS resource at api/data whose methods all carry Authenticate and none carries RolesAllowed.
 * A client first calls connect, which asks DataService for a connection on a datasource and
 * returns its id along with the DatabaseLayout. Every later call passes that connection id back:
 * in the path for layout, cancel and disconnect, and in the request body for tables, views, schema
 * and execute.
 */
package com.cyderel.web.rest.resource;

import com.cyderel.common.lang.Pair;
import com.cyderel.datasource.layout.DataTable;
import com.cyderel.datasource.layout.DatabaseLayout;
import com.cyderel.query.BadContextStateException;
import com.cyderel.web.Authenticate;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.InvalidConnectionIdException;
import com.cyderel.web.rest.ResourceNotFoundException;
import com.cyderel.web.rest.request.ConnectDatasourceRequest;
import com.cyderel.web.rest.request.DatasourceResourceRequest;
import com.cyderel.web.rest.request.ExecuteSQLRequest;
import com.cyderel.web.rest.request.SetTargetSchemaRequest;
import com.cyderel.web.rest.response.ConnectResponse;
import com.cyderel.web.rest.response.DefaultPayload;
import com.cyderel.web.rest.response.QueryExecutionResult;
import com.cyderel.web.rest.service.DataService;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.sql.SQLException;
import java.util.Set;

/**
 * The query workbench: a connection (execution context) on a datasource for the signed-in user,
 * its layout, tables and views, target schema, queries, cancel and disconnect.
 */
@Path("api/data")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class DataResource {

	@Inject
	private DataService service;

	@POST
	@Path("connect")
	@Authenticate
	public ConnectResponse connect(ConnectDatasourceRequest request) throws DefaultApiException {
		// The pair's first element is the connection id the client must send with every later
		// call. Its second element is the layout, so no separate layout request is needed right
		// after connecting.
		Pair<String, DatabaseLayout> connection = service.connect(request.getDatasourceId());
		return new ConnectResponse(connection.getFirst(), connection.getSecond());
	}

	/** refreshed=true reads the layout from the datasource again. */
	@GET
	@Path("{connectionId}/layout")
	@Authenticate
	public DatabaseLayout layout(@PathParam("connectionId") String connectionId,
			@QueryParam("refreshed") boolean refreshed) throws SQLException, ResourceNotFoundException {
		// A missing refreshed query parameter binds as false for a primitive boolean, so a plain
		// GET does not reread the layout.
		return service.getDatabaseLayout(connectionId, refreshed);
	}

	@POST
	@Path("tables")
	@Authenticate
	public Set<DataTable> tables(DatasourceResourceRequest request) throws DefaultApiException {
		// Tables and views take the connection id and schema from a POST body rather than from the
		// path, and pass both straight to the service.
		return service.getTables(request.getConnectionId(), request.getSchema());
	}

	@POST
	@Path("views")
	@Authenticate
	public Set<DataTable> views(DatasourceResourceRequest request) throws DefaultApiException {
		return service.getViews(request.getConnectionId(), request.getSchema());
	}

	@POST
	@Path("schema")
	@Authenticate
	public DefaultPayload setTargetSchema(SetTargetSchemaRequest request)
			throws SQLException, BadContextStateException, ResourceNotFoundException {
		// The service's boolean picks the payload: true gives OPERATION_SUCCESSFUL, and false
		// gives OPERATION_FAILED with "schema not set". Exceptions propagate instead of producing
		// a payload.
		return service.setTargetSchema(request.getConnectionId(), request.getSchema())
				? new DefaultPayload(ResponseCode.OPERATION_SUCCESSFUL)
				: new DefaultPayload(ResponseCode.OPERATION_FAILED, "schema not set");
	}

	/** The rows are streamed: {header, payload: {typeInfo, data, rowCount}}. */
	@POST
	@Path("execute")
	@Authenticate
	public QueryExecutionResult execute(ExecuteSQLRequest request)
			throws DefaultApiException, BadContextStateException {
		// The query text and connection id are passed to the service in that order, and its result
		// is wrapped in QueryExecutionResult.
		return new QueryExecutionResult(service.execute(request.getQueryText(), request.getConnectionId()));
	}

	@POST
	@Path("{connectionId}/cancel")
	@Authenticate
	public DefaultPayload cancel(@PathParam("connectionId") String connectionId)
			throws InvalidConnectionIdException {
		// A false result from the service still returns a payload, OPERATION_FAILED with "query
		// not cancelled", rather than throwing.
		return service.cancel(connectionId) ? new DefaultPayload(ResponseCode.OPERATION_SUCCESSFUL)
				: new DefaultPayload(ResponseCode.OPERATION_FAILED, "query not cancelled");
	}

	@DELETE
	@Path("{connectionId}")
	@Authenticate
	public DefaultPayload disconnect(@PathParam("connectionId") String connectionId)
			throws ResourceNotFoundException {
		// Success is returned whenever the service call returns without throwing; disconnect has
		// no result to check.
		service.disconnect(connectionId);
		return new DefaultPayload(ResponseCode.OPERATION_SUCCESSFUL);
	}
}
