/*
 * JAX-RS resource at api/redactionpolicy that hands create, update, get, list and delete to the
 * injected RedactionPolicyService. Every method is marked Authenticate and RolesAllowed ADMIN.
 * Each RedactionPolicy the service returns is wrapped in a RedactionPolicyView built with the
 * service's datasourceRefFunction. It mirrors AccessPolicyResource method for method, except that
 * the list comes from listRedactionRoles.
 */
package com.cyderel.web.rest.resource;

import com.cyderel.entity.policy.RedactionPolicy;
import com.cyderel.entity.user.UserRole;
import com.cyderel.web.Authenticate;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.request.CreateRedactionPolicyRequest;
import com.cyderel.web.rest.request.UpdateRedactionPolicyRequest;
import com.cyderel.web.rest.response.RedactionPolicyView;
import com.cyderel.web.rest.response.DefaultPayload;
import com.cyderel.web.rest.service.RedactionPolicyService;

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
 * Redaction policies (admin only): answers carry the policy with its datasource as {id, name}.
 */
@Path("api/redactionpolicy")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class RedactionPolicyResource {

	@Inject
	private RedactionPolicyService service;

	@POST
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public RedactionPolicyView create(CreateRedactionPolicyRequest request) throws DefaultApiException {
		// The create request marks its set of FixedRedactionPolicy permissions RequiredNotNull,
		// which the access policy request does not do for its permissions.
		return new RedactionPolicyView(service.create(request), service.datasourceRefFunction);
	}

	@PUT
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public RedactionPolicyView update(UpdateRedactionPolicyRequest request) throws DefaultApiException {
		return new RedactionPolicyView(service.update(request), service.datasourceRefFunction);
	}

	@GET
	@Path("{id}")
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public RedactionPolicyView get(@PathParam("id") String id) throws DefaultApiException {
		return new RedactionPolicyView(service.get(id), service.datasourceRefFunction);
	}

	@GET
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public List<RedactionPolicyView> list() throws DefaultApiException {
		List<RedactionPolicyView> views = new ArrayList<>();
		// One view is built per policy from listRedactionRoles; an empty list gives an empty JSON
		// array.
		for (RedactionPolicy policy : service.listRedactionRoles()) {
			views.add(new RedactionPolicyView(policy, service.datasourceRefFunction));
		}
		return views;
	}

	@DELETE
	@Path("{id}")
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public DefaultPayload delete(@PathParam("id") String id) throws DefaultApiException {
		// Delete has no result to check, so the success payload is returned whenever the call
		// returns without throwing.
		service.delete(id);
		return new DefaultPayload(ResponseCode.OPERATION_SUCCESSFUL);
	}
}
