/*
 * Persists signals and their actions in H2. A signal row goes through the generic H2Ops insert and
 * update, each action is stored as its own email_details row with raw SQL, and the signal's
 * actions column holds one TYPE:id string per action. Reads load the signal and then fill each
 * EmailAction from its email_details row; deletes remove the action rows first and the signal
 * last. Only the EMAIL action type is handled, so any other type throws RuntimeException on save,
 * read or delete.
 */
package com.cyderel.persistence.ops;

import com.cyderel.common.ApplicationException;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.DateTimeUtil;
import com.cyderel.common.util.ObjectUtil;
import com.cyderel.common.util.UUIDGenerator;
import com.cyderel.signal.EmailAction;
import com.cyderel.signal.Signal;
import com.cyderel.signal.SignalAction;
import com.cyderel.signal.SignalActionType;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.ResourceNotFoundException;
import com.cyderel.web.rest.response.DefaultPayload;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalOps extends H2Ops {

	private static final Logger LOGGER = LoggerFactory.getLogger(SignalOps.class);
	/**
	 * Separator between the action type name and its id in each actions column entry.
	 */
	private static final String COLON = ":";

	/**
	 * Writes the TYPE:id array built by saveAllActions into actions and stamps modify_time with
	 * the current epoch millis.
	 */
	private static final String SQL_UPDATE_SIGNAL_ACTIONS = "update signal set " +
														 " actions = ?, " +
														 "  modify_time = ? where id = ?";

	/**
	 * Thirteen placeholders, bound in this column order by saveEmailAction.
	 */
	private static final String SQL_INSERT_EMAIL_DETAILS = "insert into email_details (id, category, from_email, from_name, subject, body, content_type, recipient_emails," +
    		 												" recipient_user_ids,  template_name, template_substitution_tags, attach_output, create_time) "
    		 												+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String SQL_DELETE_EMAIL_DETAILS = "delete email_details where id = ?";

	private static final String SQL_FETCH_EMAIL_DETAILS = "select * from email_details where id = ?";

	private static final String SQL_DELETE_SIGNAL = "delete signal where id = ?";


    public SignalOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
    }

	/**
    * Saves the signal configuration in the DB: the row, then its actions (which get their ids and
    * fill the actions column), then the row's json again so it holds those action ids.
    */
    public boolean saveSignal(Signal signal) throws PersistenceException {
		LOGGER.debug("saving new signal for name {}", signal.getName());
		// The && chain short-circuits: if insert returns false nothing else runs, and updateSignal
		// only runs once the actions update has reported exactly one row.
		return insert(signal) && updateSignalActions(signal.getActions(), signal.getId()) == 1 && updateSignal(signal) == 1;
	}


	/**
	* Updates the modifiable signal configuration in the DB.
	 */
	public long updateSignal(Signal signal) throws PersistenceException {
		LOGGER.debug("updating Signal {}", signal.getId());
		// Returns the affected row count, so zero means no signal has that id.
		return update(Signal.class, signal, WhereClause.where("id").eq(signal.getId()));
	}

	public long updateSignalActions(SignalAction[] actions, String signalId) throws PersistenceException {
		LOGGER.debug("updating Signal actions for signalId {}", signalId);
		try {
			// Action rows are inserted before the signal row is touched; with null or no actions,
			// actionsArray is null and the column is set to null.
			String[] actionsArray = saveAllActions(actions);
			return update(SQL_UPDATE_SIGNAL_ACTIONS, actionsArray, DateTimeUtil.epochMillsNow(), signalId);
		} catch (SQLException e) {
			LOGGER.error("Failed to update signal actions", e);
			// SQLException is rethrown unchecked as ApplicationException, not as
			// PersistenceException.
			throw new ApplicationException(e);
		}
	}

	public long deleteSignalAction(SignalActionType type, String actionId) throws PersistenceException {
		LOGGER.debug("Deleting signal action of type {} and if {}", type, actionId);
		// Only EMAIL has a details table, so any other type throws.
		switch (type) {
			case EMAIL:
				 return	deleteEmailDetails(actionId);
			default:
				throw new RuntimeException("unhandled signal action type" + type);
		}
	}

	private long deleteEmailDetails(String emailId) throws PersistenceException {
		LOGGER.debug("Deleting email details for emailId {}", emailId);
		// The generic update helper runs the DELETE statement and returns its row count.
		return update(SQL_DELETE_EMAIL_DETAILS, emailId);
	}

	private String[] saveAllActions(SignalAction[] actions) throws SQLException, PersistenceException {
		// Returns null rather than an empty array when there are no actions.
		if (actions == null || actions.length == 0) {
			return null;
		}

		String[] actionTypeAndIds = new String[actions.length];

		for (int i = 0; i < actions.length; i++) {
			SignalAction action = actions[i];
			String uuid = saveSignalAction(action);
			// Each entry pairs the type with the new id, for example an EMAIL action saved as abc
			// becomes EMAIL:abc; order follows the input array.
			actionTypeAndIds[i] = action.getType().name() + COLON + uuid;
		}
		return actionTypeAndIds;
	}


	private String saveSignalAction(SignalAction action) throws SQLException, PersistenceException {
		switch (action.getType()) {
			case EMAIL:
				return saveEmailAction((EmailAction) action);
			default:
				throw new RuntimeException("Unhandled Signal Action type : " + action.getType());
		}
	}

	private String saveEmailAction(EmailAction action) throws SQLException, PersistenceException {
		LOGGER.debug("saving email task");
		// A fresh UUID becomes the email_details primary key and, on success, the action's id.
		String taskId = UUIDGenerator.uuid();
		// Null fills category, content_type, recipient_user_ids, template_name and
		// template_substitution_tags. from is written to both from_email and from_name, and the
		// single recipient is wrapped in a one-element array.
		long count =  update(SQL_INSERT_EMAIL_DETAILS, taskId,
					null,
					action.getFrom(),
					action.getFrom(),
					action.getSubject(),
					action.getBody(),
					null,
					new String[]{action.getTo()},
					null,
					null,
					null,
					action.isAttachOutput(),
					DateTimeUtil.epochMillsNow());

			if (count == 1){
				// setId changes the caller's action object, so the later updateSignal call in
				// saveSignal sees this id.
				action.setId(taskId);
				return taskId;
			}

		// Any count other than one is treated as failure and thrown unchecked.
		LOGGER.error("**Bug Alert** email task save count {}", count);
		throw new ApplicationException("Failed to save email task");
	}

	public Signal getSignal(String signalId) throws PersistenceException, ResourceNotFoundException {
		LOGGER.debug("fetching signals for signalId {}", signalId);
		// The id is bound as a parameter; a null result skips action loading and is returned as
		// null.
		Signal signal = queryForOne(Signal.class, WhereClause.where("id").eq_QMark(), signalId);
		if (signal != null)
			populateSignalActionDetails(signal);
		return signal;
	}

	public List<Signal> fetchAllSignals() throws PersistenceException {
		LOGGER.debug("fetching all signals details");
		List<Signal> signals = query(Signal.class, null);
		if (signals != null) {
			// Actions are filled in place. A ResourceNotFoundException for one signal is printed
			// and the loop moves on, leaving that signal's actions filled only up to the failing
			// one; a RuntimeException for an unknown type still propagates.
			signals.stream().forEach((signal) -> {
				try {
					populateSignalActionDetails(signal);
				} catch (ResourceNotFoundException e) {
					e.printStackTrace();
				}
			});
		}
		return signals;
	}


	private void populateSignalActionDetails(Signal signal) throws ResourceNotFoundException {
		// A signal with no actions needs no lookup.
		if (CollectionUtil.isNullOrEmpty(signal.getActions())) {
			return;
		}

		for (SignalAction action : signal.getActions()) {
			switch (action.getType()) {
				case EMAIL:
					// Each EmailAction is filled from the email_details row whose id is the
					// action's id.
					populationEmailActionDetails((EmailAction) action);
					break;
				default:
					throw new RuntimeException("unhandled signal action type : " + action.getType());
			}
		}
	}

	private void populationEmailActionDetails(EmailAction action) throws ResourceNotFoundException {
		LOGGER.debug("populating Email action details for actionId {}", action.getId());
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement ps = preparedStatemnt(conn, SQL_FETCH_EMAIL_DETAILS, action.getId());
			ResultSet rs = ps.executeQuery();
		
			// No row for the id raises ResourceNotFoundException with code RESOURCE_NOT_FOUND.
			if (!rs.next()) {
				LOGGER.error("**Bug Alert** email details not found for detailId {}", action.getId());
				throw new ResourceNotFoundException(new DefaultPayload(ResponseCode.RESOURCE_NOT_FOUND, "TASK"));
			}
			// Values are read by position from select *: positions 3, 5, 6, 8 and 12 match
			// from_email, subject, body, recipient_emails and attach_output in the insert column
			// list, and from_name at 4 is not read back.
			action.setFrom(rs.getString(3));
			action.setSubject(rs.getString(5));
			action.setBody(rs.getString(6));
			
			// setTo runs once per stored address, so only the last one iterated stays on the
			// action; saveEmailAction stores a single address.
			// recipient_emails is a JSON column (the model's OBJECT), so the array comes back as JSON text.
			String[] toEmails = ObjectUtil.fromJson(rs.getString(8), String[].class);
			// When parsing yields null, the action's recipient is left as it was.
			if ( toEmails != null) {
				for (String toEmail : toEmails) {
					action.setTo(toEmail);
				}
			}
			action.setAttachOutput(rs.getBoolean(12));
		} catch (SQLException e) {
			LOGGER.error("Failed to fetch email details", e);
			throw new ApplicationException(e);
		} finally {
			// Runs on every path, including when ResourceNotFoundException or ApplicationException
			// is thrown.
			closeConnection(conn);
		}
	}

	public long deleteSignal(Signal signal) throws PersistenceException {
		// Action rows are removed first, each by its type and id, so an unknown type throws before
		// the signal itself is deleted.
		if (!CollectionUtil.isNullOrEmpty(signal.getActions())) { // delete signal actions details
			for (SignalAction action : signal.getActions()) {
				deleteSignalAction(action.getType(), action.getId());
			}
		}
		// Returns only the number of signal rows deleted; action deletion counts are not included.
		return update(SQL_DELETE_SIGNAL, signal.getId());
	}


}
