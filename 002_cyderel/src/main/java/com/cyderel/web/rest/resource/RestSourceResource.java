package com.cyderel.web.rest.resource;

import com.cyderel.common.lang.DataGrid;
import com.cyderel.entity.RestSource;
import com.cyderel.entity.user.UserRole;
import com.cyderel.web.Authenticate;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.Resource;
import com.cyderel.web.rest.request.CreateRestSourceRequest;
import com.cyderel.web.rest.request.ExecuteRestSourceRequest;
import com.cyderel.web.rest.request.UpdateRestsourceRequest;
import com.cyderel.web.rest.response.DefaultPayload;
import com.cyderel.web.rest.response.RestSourceView;
import com.cyderel.web.rest.service.RestSourceService;

import jakarta.annotation.security.RolesAllowed;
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

import java.util.ArrayList;
import java.util.List;

/**
 * REST sources: stored queries with ${param} values. Admins manage them; every user lists, reads
 * and executes them.
 */
@Path("api/" + Resource.RESTSOURCE)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class RestSourceResource {

	@Inject
	private RestSourceService service;

	@GET
	@Authenticate
	public List<RestSourceView> list() throws DefaultApiException {
		List<RestSourceView> views = new ArrayList<>();
		for (RestSource src : service.listRestSources()) {
			views.add(new RestSourceView(src, service.datasourceRefFunction));
		}
		return views;
	}

	@POST
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public RestSourceView create(CreateRestSourceRequest request) throws DefaultApiException {
		return new RestSourceView(service.create(request), service.datasourceRefFunction);
	}

	/** No content (204) when no REST source has the id. */
	@GET
	@Path("{id}")
	@Authenticate
	public RestSourceView fetch(@PathParam("id") String id) throws DefaultApiException {
		RestSource src = service.fetchRestSource(id);
		return src == null ? null : new RestSourceView(src, service.datasourceRefFunction);
	}

	@PUT
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public RestSourceView update(UpdateRestsourceRequest request) throws DefaultApiException {
		return new RestSourceView(service.update(request), service.datasourceRefFunction);
	}

	@DELETE
	@Path("{id}")
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public DefaultPayload delete(@PathParam("id") String id) throws DefaultApiException {
		return service.delete(id) ? new DefaultPayload(ResponseCode.OPERATION_SUCCESSFUL)
				: new DefaultPayload(ResponseCode.OPERATION_FAILED, "restsource not deleted");
	}

	/** Runs the REST source with {restSourceId, values: {param: value}}; the rows as a grid. */
	@POST
	@Path("execute")
	@Authenticate
	public DataGrid execute(ExecuteRestSourceRequest request) throws Exception {
		return service.execute(request);
	}
}
