/*
 * JAX-RS resource at api/accesspolicy that hands each call to the injected AccessPolicyService and
 * wraps every returned AccessPolicy in an AccessPolicyView. Every method is marked Authenticate
 * and RolesAllowed with the ADMIN constant. Create and update read JSON request bodies, get and
 * delete take the id from the path, and delete answers with a fixed success payload instead of a
 * view.
 */
package com.cyderel.web.rest.resource;

import com.cyderel.entity.policy.AccessPolicy;
import com.cyderel.entity.user.UserRole;
import com.cyderel.web.Authenticate;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.request.CreateAccessPolicyRequest;
import com.cyderel.web.rest.request.UpdateAccessPolicyRequest;
import com.cyderel.web.rest.response.AccessPolicyView;
import com.cyderel.web.rest.response.DefaultPayload;
import com.cyderel.web.rest.service.AccessPolicyService;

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
 * Access policies (admin only): answers carry the policy with its datasource as {id, name}.
 */
@Path("api/accesspolicy")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AccessPolicyResource {

	@Inject
	private AccessPolicyService service;

	@POST
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public AccessPolicyView create(CreateAccessPolicyRequest request) throws DefaultApiException {
		// Every view gets the same service's datasourceRefFunction, so create, update, get and
		// list all resolve the policy's datasource reference the same way.
		return new AccessPolicyView(service.create(request), service.datasourceRefFunction);
	}

	@PUT
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public AccessPolicyView update(UpdateAccessPolicyRequest request) throws DefaultApiException {
		return new AccessPolicyView(service.update(request), service.datasourceRefFunction);
	}

	@GET
	@Path("{id}")
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public AccessPolicyView get(@PathParam("id") String id) throws DefaultApiException {
		return new AccessPolicyView(service.get(id), service.datasourceRefFunction);
	}

	@GET
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public List<AccessPolicyView> list() throws DefaultApiException {
		List<AccessPolicyView> views = new ArrayList<>();
		// One view is built per policy from listAccessRoles; an empty list from the service gives
		// an empty JSON array.
		for (AccessPolicy policy : service.listAccessRoles()) {
			views.add(new AccessPolicyView(policy, service.datasourceRefFunction));
		}
		return views;
	}

	@DELETE
	@Path("{id}")
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public DefaultPayload delete(@PathParam("id") String id) throws DefaultApiException {
		// If delete throws, the exception propagates and no payload is built; success is answered
		// only after the call returns.
		service.delete(id);
		return new DefaultPayload(ResponseCode.OPERATION_SUCCESSFUL);
	}
}
