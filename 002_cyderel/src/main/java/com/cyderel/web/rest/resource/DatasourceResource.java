/*
 * JAX-RS resource at the path "api/" plus Resource.DATASOURCE that forwards each call to the
 * injected DatasourceService. Every method is marked Authenticate; create, update, delete and test
 * also carry RolesAllowed ADMIN, while list and get do not. Every Datasource the service returns
 * is wrapped in a DatasourceView before it is written out.
 */
package com.cyderel.web.rest.resource;

import com.cyderel.entity.datasource.Datasource;
import com.cyderel.entity.user.UserRole;
import com.cyderel.web.Authenticate;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.Resource;
import com.cyderel.web.rest.request.CreateDatasourceRequest;
import com.cyderel.web.rest.request.UpdateDatasourceRequest;
import com.cyderel.web.rest.response.DatasourceView;
import com.cyderel.web.rest.response.DefaultPayload;
import com.cyderel.web.rest.response.TestConnectionResponse;
import com.cyderel.web.rest.service.DatasourceService;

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

import java.util.List;

/**
 * Datasources: list and read for every user, create, update, delete and connection test for
 * admins. Answers carry the datasource without its credential.
 */
@Path("api/" + Resource.DATASOURCE)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class DatasourceResource {

	@Inject
	private DatasourceService service;

	@GET
	@Authenticate
	public List<DatasourceView> list() throws DefaultApiException {
		// Each datasource is mapped to a view; Stream.toList gives an unmodifiable list, and an
		// empty source list gives an empty JSON array.
		return service.listDatasources().stream().map(DatasourceView::new).toList();
	}

	@POST
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public DatasourceView create(CreateDatasourceRequest request) throws DefaultApiException {
		return new DatasourceView(service.createDatasource(request));
	}

	/** No content (204) when no datasource has the id. */
	@GET
	@Path("{id}")
	@Authenticate
	public DatasourceView get(@PathParam("id") String id) throws DefaultApiException {
		Datasource ds = service.getDataSource(id);
		// The null check keeps a DatasourceView from being built around a missing datasource.
		return ds == null ? null : new DatasourceView(ds);
	}

	@PUT
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public DatasourceView update(UpdateDatasourceRequest request) throws DefaultApiException {
		// UpdateDatasourceRequest extends CreateDatasourceRequest, so updateDatasource receives
		// the create fields plus datasourceId.
		return new DatasourceView(service.updateDatasource(request));
	}

	@DELETE
	@Path("{id}")
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public DefaultPayload delete(@PathParam("id") String id) throws DefaultApiException {
		// The boolean from service.delete picks the answer: true gives OPERATION_SUCCESSFUL, and
		// false gives OPERATION_FAILED with "datasource not deleted".
		return service.delete(id) ? new DefaultPayload(ResponseCode.OPERATION_SUCCESSFUL)
				: new DefaultPayload(ResponseCode.OPERATION_FAILED, "datasource not deleted");
	}

	/** Tries a connection with the request's settings; nothing is saved. */
	@POST
	@Path("test")
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public TestConnectionResponse test(CreateDatasourceRequest request) throws DefaultApiException {
		// This takes the create request type, so a client can test the exact body it would later
		// POST to create; the service's response is returned unchanged.
		return service.testConnection(request);
	}
}
