/*
 * Read-only JAX-RS resource at api/audit. It has one GET, marked Authenticate and RolesAllowed
 * ADMIN, that returns the AuditService's entries as a JSON array.
 */
package com.cyderel.web.rest.resource;

import com.cyderel.entity.Audit;
import com.cyderel.entity.user.UserRole;
import com.cyderel.web.Authenticate;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.service.AuditService;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

/**
 * The audit log, for admins. Entries are written only when the "audit" setting is TRUE.
 */
@Path("api/audit")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AuditResource {

	@Inject
	private AuditService service;

	@GET
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public List<Audit> list() throws DefaultApiException {
		// The entries are returned as the service gives them, with no view wrapper or paging, so
		// the fields of Audit itself are serialized.
		return service.get();
	}
}
