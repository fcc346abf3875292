package com.cyderel.web.rest.resource;

import com.cyderel.entity.AppSettings;
import com.cyderel.entity.user.UserRole;
import com.cyderel.web.Authenticate;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.request.UpdateSettingsRequest;
import com.cyderel.web.rest.response.DefaultPayload;
import com.cyderel.web.rest.service.SystemService;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

/**
 * The app settings (admins, sensitivity levels), for admins only. A session keeps the role it
 * was given at login.
 */
@Path("api/system")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SystemResource {

	@Inject
	private SystemService service;

	@GET
	@Path("settings")
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public AppSettings getSettings() throws DefaultApiException {
		return service.getSettings();
	}

	/** Replaces the admins when the list is not empty. */
	@PUT
	@Path("settings")
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public DefaultPayload updateSettings(UpdateSettingsRequest request) throws DefaultApiException {
		return service.updateSettings(request) ? new DefaultPayload(ResponseCode.OPERATION_SUCCESSFUL)
				: new DefaultPayload(ResponseCode.OPERATION_FAILED, "settings not updated");
	}
}
