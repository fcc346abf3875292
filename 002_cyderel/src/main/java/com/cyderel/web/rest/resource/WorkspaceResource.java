package com.cyderel.web.rest.resource;

import com.cyderel.entity.Bookmark;
import com.cyderel.entity.QueryExecutionTrace;
import com.cyderel.entity.user.UserRole;
import com.cyderel.web.Authenticate;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.request.CreateBookmarkRequest;
import com.cyderel.web.rest.response.DefaultPayload;
import com.cyderel.web.rest.service.WorkspaceService;

import jakarta.annotation.security.RolesAllowed;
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

import java.util.List;

/**
 * The signed-in user's query history and bookmarks; admins also read everyone's history.
 */
@Path("api/workspace")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class WorkspaceResource {

	@Inject
	private WorkspaceService service;

	@GET
	@Path("history")
	@Authenticate
	public List<QueryExecutionTrace> history() throws DefaultApiException {
		return service.fetchSelfHistory();
	}

	@GET
	@Path("history/search")
	@Authenticate
	public List<QueryExecutionTrace> searchHistory(@QueryParam("keyword") String keyword)
			throws DefaultApiException {
		return service.searchSelfHistory(keyword);
	}

	@GET
	@Path("history/all")
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public List<QueryExecutionTrace> allHistory() throws DefaultApiException {
		return service.listUsersExecutionTrace();
	}

	@GET
	@Path("history/all/search")
	@Authenticate
	@RolesAllowed(UserRole.UserRoleContants.ADMIN)
	public List<QueryExecutionTrace> searchAllHistory(@QueryParam("keyword") String keyword)
			throws DefaultApiException {
		return service.searchUsersExecutionTrace(keyword);
	}

	@GET
	@Path("bookmark")
	@Authenticate
	public List<Bookmark> bookmarks() throws DefaultApiException {
		return service.fetchBookmarks();
	}

	@POST
	@Path("bookmark")
	@Authenticate
	public Bookmark createBookmark(CreateBookmarkRequest request) throws DefaultApiException {
		return service.createBookmark(request);
	}

	@DELETE
	@Path("bookmark/{id}")
	@Authenticate
	public DefaultPayload deleteBookmark(@PathParam("id") String id) throws DefaultApiException {
		service.deleteBookmark(id);
		return new DefaultPayload(ResponseCode.OPERATION_SUCCESSFUL);
	}
}
