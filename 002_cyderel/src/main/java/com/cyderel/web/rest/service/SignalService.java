/*
 * Creates, updates, fetches, lists and deletes signals through the inherited persistenceService. A
 * signal is assembled from the request with a schedule derived from its dispatch frequency, and it
 * must pass SignalDataValidator before any write. If not, the request is rejected with
 * INVALID_REQUEST. Updates write in a set order: old email actions are removed, new ones saved,
 * and then the signal itself. Persistence failures surface as the unchecked ApplicationException,
 * and missing signals as ResourceNotFoundException.
 */
package com.cyderel.web.rest.service;

import com.cyderel.common.ApplicationException;
import com.cyderel.common.util.DateTimeUtil;
import com.cyderel.common.util.UUIDGenerator;
import com.cyderel.common.validation.ValidationReport;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.scheduler.Schedule;
import com.cyderel.signal.Signal;
import com.cyderel.signal.SignalAction;
import com.cyderel.signal.SignalActionType;
import com.cyderel.signal.SignalDataValidator;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.InvalidRequestException;
import com.cyderel.web.rest.ResourceNotFoundException;
import com.cyderel.web.rest.request.CreateSignalRequest;
import com.cyderel.web.rest.request.UpdateSignalRequest;
import com.cyderel.web.rest.response.DefaultPayload;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalService extends AbstractService {
	private static final Logger LOGGER = LoggerFactory.getLogger(SignalService.class);

	private SignalDataValidator signalValidator = new SignalDataValidator();

	public Signal createSignal(CreateSignalRequest request) throws InvalidRequestException {

		// Each new signal gets a fresh UUID, starts active, is owned by the current user id, and
		// takes its schedule from the same dispatch frequency it stores.
		Signal signal = Signal.builder()
				        .id(UUIDGenerator.uuid())
						.name(request.getName())
						.description(request.getDescription())
						.datasourceId(request.getDatasourceId())
						.credential(request.getCredential())
						.dispatchFrequency(request.getDispatchFrequency()) 
						.schedule(Schedule.of(request.getDispatchFrequency()))
						.fetch(request.getFetch())
						.stopCock(request.getStopCock())
						.transformation(request.getTransformation())
						.actions(request.getEmailActions())
						.createdBy(getUserId())
						.active(true)
						.build();
		LOGGER.debug("Saving Signal: {}", signal);
		// Validation runs on the fully built signal before any persistence call, so a rejected
		// request writes nothing.
		validateSignal(signal);
		try {
			// A false save becomes ApplicationException, as does any PersistenceException.
			// ApplicationException is thrown without being declared, so it is unchecked.
			boolean saved = persistenceService.signalOps().saveSignal(signal);
			if (!saved) {
				LOGGER.warn("Failed to save Signal");
				throw new ApplicationException("Failed to save Signal");
			} return signal;
		} catch (PersistenceException e) {
			throw new ApplicationException(e);
		}

	}

	public Signal update(UpdateSignalRequest request) throws ResourceNotFoundException, InvalidRequestException {
		try {
		  Signal signal = persistenceService.signalOps().getSignal(request.getSignalId());
		  if (signal == null) {
			  LOGGER.info("Signal not found for update signal request {}", request);
			  throw new ResourceNotFoundException("Signal");
		  }
		  // The stored actions are captured before setActions replaces them, because their ids are
		  // needed to delete the old rows below.
		  SignalAction[] storedActions = signal.getActions();
		  // Only the fields set here change. The id, datasource, credential, creator and active
		  // flag keep their stored values, and mtime becomes the current epoch milliseconds.
		  signal.setMtime(DateTimeUtil.epochMillsNow());
		  signal.setActions(request.getEmailActions());
		  signal.setDescription(request.getDescription());
		  signal.setDispatchFrequency(request.getDispatchFrequency());
		  // The schedule is rebuilt from the new frequency so the two stay in step.
		  signal.setSchedule(Schedule.of(request.getDispatchFrequency()));
		  signal.setFetch(request.getFetch());
		  signal.setName(request.getName());
		  signal.setStopCock(request.getStopCock());
		  signal.setTransformation(request.getTransformation());

		  LOGGER.info("Saving updated signal defintion {}", signal);
		  validateSignal(signal);
		//delete existing actions if new actions are supplied, only once the update is valid
		  if (request.getEmailActions() != null && storedActions != null) {
			for (SignalAction action : storedActions) {
				persistenceService.signalOps().deleteSignalAction(SignalActionType.EMAIL, action.getId());
			}
		 }
		  // A null action list leaves the stored actions untouched: nothing is deleted and
		  // updateSignalActions is skipped. New actions are saved first so the json written next
		  // holds their ids.
		  if(request.getEmailActions() != null)
			  persistenceService.signalOps().updateSignalActions(request.getEmailActions(),signal.getId());
		  // The signal row is written last, after its actions, and the in-memory signal is
		  // returned.
		  persistenceService.signalOps().updateSignal(signal);
		  return signal;
	    } catch (PersistenceException e) {
               throw new ApplicationException(e);
	       }

	}

	private void validateSignal( Signal signal) throws InvalidRequestException {
		LOGGER.debug("Validating signal : {}", signal);
		// The validator is given null as its second argument. Any error in the report becomes
		// INVALID_REQUEST with the whole report as payload.
		ValidationReport report = signalValidator.validate(signal, null);
		if (report.hasErrors()) {
			throw new InvalidRequestException(DefaultPayload.instance(ResponseCode.INVALID_REQUEST.name(), report));
		}
	}

	public Signal get( String signalId) throws ResourceNotFoundException {
		try {
			Signal signal = persistenceService.signalOps().getSignal(signalId);
			if (signal == null)
				throw new ResourceNotFoundException("Signal");
			return signal;
		} catch (PersistenceException e) {
			throw new ApplicationException(e);
		}
	}

	public List<Signal> list() {
		try {
			return persistenceService.signalOps().fetchAllSignals();
		} catch (PersistenceException e) {
			throw new ApplicationException(e);
		}
	}
	
	public long delete(String signalId) throws ResourceNotFoundException {
		LOGGER.info("Deleting signal: {}", signalId);
		try {
			// The signal is loaded first, so an unknown id is reported as not found instead of
			// reaching deleteSignal, which takes the whole signal. Its long result is returned
			// unchanged.
			Signal signal = persistenceService.signalOps().getSignal(signalId);
			if(signal == null) {
				LOGGER.info("Signal not found to delete for signalId{}", signalId);
				throw new ResourceNotFoundException("Signal");
			}
			return persistenceService.signalOps().deleteSignal(signal);
		} catch (PersistenceException e) {
			throw new ApplicationException(e);
		}
	}
	

}
