package com.cyderel.web.rest.resource;

import com.cyderel.entity.user.UserGroup;
import com.cyderel.web.Authenticate;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.Resource;
import com.cyderel.web.rest.request.CreateUserGroupRequest;
import com.cyderel.web.rest.request.UpdateUserGroupRequest;
import com.cyderel.web.rest.response.DefaultPayload;
import com.cyderel.web.rest.service.UserGroupService;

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
 * User groups for every signed-in user; the creator is always a member of a new group.
 */
@Path("api/" + Resource.USER_GROUP)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UserGroupResource {

	@Inject
	private UserGroupService service;

	@GET
	@Authenticate
	public List<UserGroup> list() throws DefaultApiException {
		return service.getAllUserGroups();
	}

	@POST
	@Authenticate
	public UserGroup create(CreateUserGroupRequest request) throws DefaultApiException {
		return service.createGroup(request);
	}

	/** No content (204) when no group has the id. */
	@GET
	@Path("{id}")
	@Authenticate
	public UserGroup get(@PathParam("id") String id) throws DefaultApiException {
		return service.fetchUserGroup(id);
	}

	@PUT
	@Authenticate
	public UserGroup update(UpdateUserGroupRequest request) throws DefaultApiException {
		return service.updateGroup(request);
	}

	/** Marks the group inactive; it stays in the list with active false. */
	@DELETE
	@Path("{id}")
	@Authenticate
	public DefaultPayload deactivate(@PathParam("id") String id) throws DefaultApiException {
		service.deactivateUserGroup(id);
		return new DefaultPayload(ResponseCode.OPERATION_SUCCESSFUL);
	}
}
