package com.cyderel.web.rest.resource;

import com.cyderel.common.lang.Credential;
import com.cyderel.entity.user.UserGroup;
import com.cyderel.entity.user.UserRole;
import com.cyderel.entity.user.UserSession;
import com.cyderel.web.ApiRequestContext;
import com.cyderel.web.Authenticate;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.Resource;
import com.cyderel.web.rest.request.CreateUserRequest;
import com.cyderel.web.rest.request.ResetPasswordRequest;
import com.cyderel.web.rest.request.UpdateSecretRequest;
import com.cyderel.web.rest.request.UpdateUserCredentialsRequest;
import com.cyderel.web.rest.request.UpdateUserRequest;
import com.cyderel.web.rest.response.DefaultPayload;
import com.cyderel.web.rest.response.UserView;
import com.cyderel.web.rest.service.UserService;

import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.List;

/**
 * Sign-in and sessions, users, password reset and the SAML endpoints. The session that login
 * answers carries the bearer token in its token field.
 */
@Path("api/" + Resource.USER)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UserResource {

	@Inject
	private UserService service;

	private static DefaultPayload outcome(boolean done) {
		return done ? new DefaultPayload(ResponseCode.OPERATION_SUCCESSFUL)
				: new DefaultPayload(ResponseCode.OPERATION_FAILED, "not done");
	}

	@POST
	@Path("login")
	@PermitAll
	public UserSession login(Credential credential, @HeaderParam("User-Agent") String device)
			throws DefaultApiException {
		return service.login(service.autneticateUser(credential.getPrincipal(), credential.getSecret()), device);
	}

	@POST
	@Path("logout")
	@Authenticate
	public DefaultPayload logout() throws DefaultApiException {
		return outcome(service.logout());
	}

	/** A new token for the current session; the old one is no longer accepted. */
	@POST
	@Path("refresh")
	@Authenticate
	public UserSession refresh() throws DefaultApiException {
		return service.refreshToken(service.fetchUser(ApiRequestContext.context().getUserSession().getUserId()));
	}

	@GET
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public List<UserView> list() throws DefaultApiException {
		return service.listUsers().stream().map(UserView::new).toList();
	}

	@POST
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public UserView create(CreateUserRequest request) throws DefaultApiException {
		return new UserView(service.create(request));
	}

	@GET
	@Path("{id}")
	@Authenticate
	public UserView get(@PathParam("id") String id) throws DefaultApiException {
		return new UserView(service.fetchUser(id));
	}

	@PUT
	@Authenticate
	public DefaultPayload update(UpdateUserRequest request) throws DefaultApiException {
		return outcome(service.update(request));
	}

	@PUT
	@Path("credentials")
	@Authenticate
	public DefaultPayload updateCredentials(UpdateUserCredentialsRequest request) throws DefaultApiException {
		return outcome(service.updateCredentials(request));
	}

	@DELETE
	@Path("{id}")
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public DefaultPayload deactivate(@PathParam("id") String id) throws DefaultApiException {
		service.deactivateUser(id);
		return new DefaultPayload(ResponseCode.OPERATION_SUCCESSFUL);
	}

	@GET
	@Path("search/users")
	@Authenticate
	public List<UserView> searchUsers(@QueryParam("name") String name) throws DefaultApiException {
		return service.searchUsers(name).stream().map(UserView::new).toList();
	}

	@GET
	@Path("search/groups")
	@Authenticate
	public List<UserGroup> searchGroups(@QueryParam("name") String name) throws DefaultApiException {
		return service.searchUserGroups(name);
	}

	/** Mails a reset link (baseURL + reset-password?token=...) to the user with this email. */
	@POST
	@Path("password/reset")
	@PermitAll
	public DefaultPayload requestReset(ResetPasswordRequest request) throws DefaultApiException {
		return outcome(service.requestToken(request));
	}

	/** Sets the secret of the user the mailed token names. */
	@PUT
	@Path("password")
	@PermitAll
	public DefaultPayload resetPassword(UpdateSecretRequest request) throws DefaultApiException {
		return outcome(service.updateSecret(request));
	}

	/** The identity provider URL to send the browser to; no content when SAML is not set up. */
	@GET
	@Path("login/saml")
	@PermitAll
	@Produces(MediaType.TEXT_PLAIN)
	public String samlRequestUrl() throws DefaultApiException {
		return service.createSAMLRequestURL();
	}

	/** The identity provider posts its answer here; the browser goes on to the UI with the token. */
	@POST
	@Path("login/saml/response")
	@PermitAll
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response samlResponse(@FormParam("SAMLResponse") String samlResponse) throws DefaultApiException {
		return Response.seeOther(URI.create(service.samlResponseHandler(samlResponse))).build();
	}

	@GET
	@Path("metadata")
	@PermitAll
	@Produces(MediaType.APPLICATION_XML)
	public String samlMetadata() {
		return service.createSAMLMetadata();
	}
}
