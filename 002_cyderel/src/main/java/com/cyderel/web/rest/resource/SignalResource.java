package com.cyderel.web.rest.resource;

import com.cyderel.signal.Signal;
import com.cyderel.web.Authenticate;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.InvalidRequestException;
import com.cyderel.web.rest.Resource;
import com.cyderel.web.rest.ResourceNotFoundException;
import com.cyderel.web.rest.request.CreateSignalRequest;
import com.cyderel.web.rest.request.UpdateSignalRequest;
import com.cyderel.web.rest.response.DefaultPayload;
import com.cyderel.web.rest.service.SignalService;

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
 * Signals, for every signed-in user. A create or update that fails validation answers 400 with the
 * validation report as trace.
 */
@Path("api/" + Resource.SIGNAL)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SignalResource {

	@Inject
	private SignalService service;

	@POST
	@Authenticate
	public Signal create(CreateSignalRequest request) throws InvalidRequestException {
		return service.createSignal(request);
	}

	@PUT
	@Authenticate
	public Signal update(UpdateSignalRequest request) throws ResourceNotFoundException, InvalidRequestException {
		return service.update(request);
	}

	@GET
	@Path("{id}")
	@Authenticate
	public Signal get(@PathParam("id") String id) throws ResourceNotFoundException {
		return service.get(id);
	}

	@GET
	@Authenticate
	public List<Signal> list() {
		return service.list();
	}

	@DELETE
	@Path("{id}")
	@Authenticate
	public DefaultPayload delete(@PathParam("id") String id) throws ResourceNotFoundException {
		service.delete(id);
		return new DefaultPayload(ResponseCode.OPERATION_SUCCESSFUL);
	}
}
