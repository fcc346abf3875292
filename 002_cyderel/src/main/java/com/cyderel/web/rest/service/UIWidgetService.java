/*
 * Keeps UI widgets, each holding a datasource id, schema, query, name and display state. It
 * creates, fetches, updates and deletes them through the inherited persistenceService, and it runs
 * a widget's query to get its data. Running goes widget, then datasource, then the caller's secure
 * execution context from SQLExecutionContextManager, then executing the stored query text. Parse,
 * access, persistence and query failures each map to their own response code. Other create, update
 * and delete failures are wrapped as DefaultApiException with OPERATION_FAILED.
 */
package com.cyderel.web.rest.service;

import com.cyderel.common.lang.EnrichedRowSet;
import com.cyderel.common.util.StringUtil;
import com.cyderel.entity.UIWidget;
import com.cyderel.entity.datasource.Datasource;
import com.cyderel.entity.user.UserRef;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.query.BadContextStateException;
import com.cyderel.query.QueryExecutionException;
import com.cyderel.query.SQLExecutionContextManager;
import com.cyderel.query.SQLParsingException;
import com.cyderel.query.SecureSQLExecutionContext;
import com.cyderel.query.security.AccessControlException;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DatabaseException;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.InsufficientPrivilegeException;
import com.cyderel.web.rest.InvalidConnectionIdException;
import com.cyderel.web.rest.InvalidRequestException;
import com.cyderel.web.rest.Resource;
import com.cyderel.web.rest.ResourceNotFoundException;
import com.cyderel.web.rest.request.CreateUIWidgetRequest;
import com.cyderel.web.rest.request.UpdateUIWidgetRequest;
import com.cyderel.web.rest.response.DefaultPayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIWidgetService extends AbstractService {
	private static final Logger LOGGER = LoggerFactory.getLogger(UIWidgetService.class);
	
	public UIWidget create(CreateUIWidgetRequest request) throws DefaultApiException {
		try {
			// The owner is the current user id; the datasource id is stored as given, without a
			// lookup.
			UIWidget uiWidget = UIWidget.builder()
					 .datasourceId(request.getDatasourceId())
					 .schema(request.getSchema())
					 .query(request.getQuery())
					 .name(request.getName())
					 .state(request.getState())
					 .createdBy(getUserId())
					 .build();
	
							// The catch below takes every Exception, so a false create result also
							// leaves as DefaultApiException with OPERATION_FAILED.
							boolean status = persistenceService.uiWidgetOps().create(uiWidget);
							if (!status) {
								LOGGER.error("Failed to create Widget for :{}", uiWidget);
								throw new DatabaseException(new DefaultPayload(ResponseCode.OPERATION_FAILED,
										"Failed to create Rest Source"));
							} return uiWidget;
		} catch (Exception e) {
			throw new DefaultApiException(DefaultPayload.instance(e, ResponseCode.OPERATION_FAILED, e.getLocalizedMessage()));
		}
	}
	
	
	public UIWidget fetchWidget(String widgetId) throws DefaultApiException {
		try {
			// Unlike fetchRestSource, a missing widget is an error here: ResourceNotFoundException
			// is thrown, and the PersistenceException handler does not catch it.
			UIWidget widget = persistenceService.uiWidgetOps().getWidgetById(widgetId);
			if(widget == null) {
				LOGGER.info("Widget not found for  widgetId {}", widgetId);
				throw new ResourceNotFoundException(Resource.WIDGET);
			} return widget;
		} catch (PersistenceException e) {
			LOGGER.error("Exception caught while fetching Widget:{}", e.getLocalizedMessage());
			throw new DefaultApiException(DefaultPayload.instance(e, ResponseCode.OPERATION_FAILED, e.getLocalizedMessage()));
		}
	}
	
	 public UIWidget update(UpdateUIWidgetRequest request) throws DefaultApiException {
		 try {
		        LOGGER.debug("Processing user update request for Widget {}",request);
                UIWidget uiWidget = fetchWidget(request.getWidgetId());
		        if(uiWidget == null) {
		        	LOGGER.warn("Widget with id {} is not found", request.getWidgetId());
                     throw new ResourceNotFoundException(Resource.WIDGET);
		      }
		        // All five editable fields are overwritten from the request, so a field left null
		        // there is stored as null; id and creator keep their stored values.
		        uiWidget.setState(request.getState());
		        uiWidget.setSchema(request.getSchema());
		        uiWidget.setQuery(request.getQuery());
		        uiWidget.setDatasourceId(request.getDatasourceId());
		        uiWidget.setName(request.getName());
		       if(!persistenceService.uiWidgetOps().update(uiWidget)) {
		        	  LOGGER.error("Failed to update Widget for :{}", uiWidget);
		        	   throw new DatabaseException(new DefaultPayload(ResponseCode.OPERATION_FAILED,
										"Failed to update Widget"));
		        } return uiWidget;
		   } catch (Exception e) {
			    // Any failure, including a not-found from fetchWidget, is logged and rewrapped
			    // with OPERATION_FAILED.
			    LOGGER.error("Exception caught while updating the Widget:{}", e.getLocalizedMessage());
			    throw new DefaultApiException(DefaultPayload.instance(e, ResponseCode.OPERATION_FAILED, e.getLocalizedMessage()));
		   }
	 }
	 
	public boolean delete(String widgetId)throws DefaultApiException{
		   try {
			  LOGGER.warn ("Deleting widgetId: {}", widgetId);
			  // The persistence result is returned as is; any exception is wrapped with
			  // OPERATION_FAILED.
			  return persistenceService.uiWidgetOps().delete(widgetId);
		   } catch (Exception e) {
			   LOGGER.error("Cyderel data exception caught while deleting restSource: {}", widgetId);
			   throw new DefaultApiException(DefaultPayload.instance(e, ResponseCode.OPERATION_FAILED, e.getLocalizedMessage()));
		   }
	}
	
	 
	/**
	 * BadContextStateException is declared and not caught, so it reaches the caller unchanged, as
	 * do exceptions of types the handlers below do not name.
	 */
	public EnrichedRowSet fetchWidgetData(String widgetId) throws DefaultApiException, BadContextStateException {
		 try {
			 UIWidget uiWidget = fetchWidget(widgetId);
			 if(uiWidget == null) {
				 LOGGER.info("Widget with id {} not found", widgetId);
				 throw new ResourceNotFoundException(Resource.WIDGET);
			 } Datasource ds = persistenceService.dataSourceOps().getDatasource(uiWidget.getDatasourceId());
			   if(ds == null) {
				 LOGGER.info("Datasource with id {} not found", uiWidget.getDatasourceId());
				 throw new ResourceNotFoundException(Resource.DATASOURCE);
			 } 
			   // The context is picked by matching datasource id and requester, so no other user's
			   // policies apply. If there is none, the caller gets CONNECTION_NOT_FOUND.
			   SecureSQLExecutionContext<?> ctx = SQLExecutionContextManager.instance().get(v ->{
					    return StringUtil.safeEquals(v.getDatasourceId(), ds.getId()) && StringUtil.safeEquals(v.getUser().getId(), getUserId());
					 }, ds, getRequesterRef());
			   if (ctx == null) {
					LOGGER.info("Execution Context for datasource {} not found", ds);
					throw new InvalidConnectionIdException(new DefaultPayload(ResponseCode.CONNECTION_NOT_FOUND));
				}
				// The stored query text runs through the secure context, whose checks can raise
				// the AccessControlException handled below.
				return ctx.execute(uiWidget.getQuery(), true);
		 } catch (SQLParsingException e) {
			 	// Parse errors map to SYNTAX_ERROR and access failures to OPERATION_DENIED.
			 	// Persistence and execution failures both map to OPERATION_FAILED with a fixed
			 	// message, and their detail goes only to the trace log.
			 	LOGGER.trace("Sql syntax errors found:", e);
				throw new InvalidRequestException(new DefaultPayload(ResponseCode.SYNTAX_ERROR, e.getMessage()));
			} catch (AccessControlException e) {
				LOGGER.trace("Access control failed:{}", e.getMessage());
				throw new InsufficientPrivilegeException(new DefaultPayload(ResponseCode.OPERATION_DENIED, e.getMessage()));
			} catch (PersistenceException e) {
				LOGGER.trace("Failed to execute query" + e);
				throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED,
						"Failed to execute query"));
			} catch (QueryExecutionException e) {
				LOGGER.trace("Failed to execute query:{}" + e.getMessage());
				throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED,
						"Failed to execute query"));
			} 
		 
	 }
	
	
	
}
