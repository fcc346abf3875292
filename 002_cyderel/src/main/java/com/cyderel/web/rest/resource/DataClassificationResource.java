/*
 * JAX-RS resource at api/classification that forwards create, update, get, list and delete to the
 * injected DataClassificationService. Every method is marked Authenticate and RolesAllowed ADMIN.
 * Each classification the service returns is wrapped in a DataClassificationView built with the
 * service's datasourceRefFunction, following the same pattern as the access and redaction policy
 * resources. Create and update read JSON request bodies; get and delete read the id from the path.
 */
package com.cyderel.web.rest.resource;

import com.cyderel.entity.policy.DataClassification;
import com.cyderel.entity.policy.DataClassificationView;
import com.cyderel.entity.user.UserRole;
import com.cyderel.web.Authenticate;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.request.CreateClassificationRequest;
import com.cyderel.web.rest.request.UpdateClassificationRequest;
import com.cyderel.web.rest.response.DefaultPayload;
import com.cyderel.web.rest.service.DataClassificationService;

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
 * Data classifications (admin only): answers carry the classification with its datasource as
 * datasourceRef {id, name}.
 */
@Path("api/classification")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class DataClassificationResource {

	@Inject
	private DataClassificationService service;

	@POST
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public DataClassificationView create(CreateClassificationRequest request) throws DefaultApiException {
		// The service names differ from the policy services (createClassification,
		// updateClassification, getClassification), so code copied from those resources must be
		// renamed to match.
		return new DataClassificationView(service.createClassification(request), service.datasourceRefFunction);
	}

	@PUT
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public DataClassificationView update(UpdateClassificationRequest request) throws DefaultApiException {
		return new DataClassificationView(service.updateClassification(request), service.datasourceRefFunction);
	}

	@GET
	@Path("{id}")
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public DataClassificationView get(@PathParam("id") String id) throws DefaultApiException {
		return new DataClassificationView(service.getClassification(id), service.datasourceRefFunction);
	}

	@GET
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public List<DataClassificationView> list() throws DefaultApiException {
		List<DataClassificationView> views = new ArrayList<>();
		// Each element of listClassification becomes its own view; an empty list yields an empty
		// JSON array.
		for (DataClassification classification : service.listClassification()) {
			views.add(new DataClassificationView(classification, service.datasourceRefFunction));
		}
		return views;
	}

	@DELETE
	@Path("{id}")
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public DefaultPayload delete(@PathParam("id") String id) throws DefaultApiException {
		// deleteClassification returns no result to check, unlike DatasourceResource.delete, so
		// success is answered whenever it returns without throwing.
		service.deleteClassification(id);
		return new DefaultPayload(ResponseCode.OPERATION_SUCCESSFUL);
	}
}
