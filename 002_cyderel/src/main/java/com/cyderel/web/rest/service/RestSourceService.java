/*
 * Stores named query definitions ("rest sources"), each tied to a datasource, schema, query text
 * and declared parameters, and runs one against its datasource with values the caller supplies.
 * Create, update, list, fetch and delete go through the inherited persistenceService, and their
 * failures are logged and turned into DefaultApiException with OPERATION_FAILED. Execution
 * resolves the stored definition and its datasource, checks each supplied value against the
 * parameter declarations, then hands both to a BasicSQLExecutionContext built for that datasource
 * and schema. Only access-control failures during execution are given their own code,
 * OPERATION_DENIED.
 */
package com.cyderel.web.rest.service;

import com.cyderel.common.lang.DataGrid;
import com.cyderel.entity.RestSource;
import com.cyderel.entity.datasource.Datasource;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.query.BasicSQLExecutionContext;
import com.cyderel.query.security.AccessControlException;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DatabaseException;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.InsufficientPrivilegeException;
import com.cyderel.web.rest.InvalidRequestException;
import com.cyderel.web.rest.Resource;
import com.cyderel.web.rest.ResourceNotFoundException;
import com.cyderel.web.rest.request.CreateRestSourceRequest;
import com.cyderel.web.rest.request.ExecuteRestSourceRequest;
import com.cyderel.web.rest.request.UpdateRestsourceRequest;
import com.cyderel.web.rest.response.DefaultPayload;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestSourceService extends AbstractService {
	private static final Logger LOGGER = LoggerFactory.getLogger(RestSourceService.class);
	
	/**
	 * The persistence result is returned as is; only PersistenceException is translated, keeping
	 * its localized message.
	 */
	public List<RestSource> listRestSources() throws DefaultApiException {
		try {
			return persistenceService.restSourceOps().fetchAllRestSources();
		} catch (PersistenceException e) {
			LOGGER.error("Exception caught while fetching list of RestSources:{}", e.getMessage());
			throw new DefaultApiException(DefaultPayload.instance(e, ResponseCode.OPERATION_FAILED, e.getLocalizedMessage()));
		}
	}
	
	public RestSource create(CreateRestSourceRequest request) throws DefaultApiException {
		try {
			// The datasource is resolved before anything is built, so create never saves a rest
			// source whose datasource id the lookup cannot find.
			Datasource ds = persistenceService.dataSourceOps().getDatasource(request.getDatasourceId());
			if (ds == null) {
		         LOGGER.error("Datasource with id {} not found", request.getDatasourceId());
		         throw new InvalidRequestException("Datasource not found");
	        }

			// The stored datasource id is taken from the fetched record, not copied from the
			// request, and the creator is the current requester reference.
			RestSource restSource = RestSource.builder()
					.datasourceId(ds.getId())
					.name(request.getName())
					.schema(request.getSchema())
					.query(request.getQuery())
					.params(request.getParams())
					.createdBy(getRequesterRef())
					.build();
			boolean status = persistenceService.restSourceOps().create(restSource);
			if (!status) {
				LOGGER.error("Failed to create RestSource:{}", restSource);
				throw new DatabaseException(new DefaultPayload(ResponseCode.OPERATION_FAILED,
						"Failed to create Rest Source"));
			} return restSource;
		} catch (Exception e) {
			// This catch takes every Exception, so the missing-datasource check and a false result
			// from create also reach the caller as DefaultApiException with OPERATION_FAILED and
			// the inner message.
			throw new DefaultApiException(DefaultPayload.instance(e, ResponseCode.OPERATION_FAILED, e.getLocalizedMessage()));
		}
	}

	
	public RestSource fetchRestSource(String restsourceId) throws DefaultApiException {
		try {
			// The lookup result is returned unchanged; callers such as update test it for null
			// themselves.
			return persistenceService.restSourceOps().getRestSourceById(restsourceId);
		} catch (PersistenceException e) {
			LOGGER.error("Exception caught while fetching RestSource:{}", e.getLocalizedMessage());
			throw new DefaultApiException(DefaultPayload.instance(e, ResponseCode.OPERATION_FAILED, e.getLocalizedMessage()));
		}
	}
	
	public RestSource update(UpdateRestsourceRequest request) throws DefaultApiException {
		try {
			LOGGER.debug("Processing user update request for RestSource {}",request);
			RestSource restSource = fetchRestSource(request.getRestSourceId());
			if (restSource == null) {
				LOGGER.warn("RestSource with id {} is not found", request.getRestSourceId());
				throw new ResourceNotFoundException("datasource");
			} Datasource ds = persistenceService.dataSourceOps().getDatasource(request.getDatasourceId());
			    if (ds == null) {
			         LOGGER.error("Datasource with id {} not found", request.getDatasourceId());
			         throw new InvalidRequestException("Datasource not found");
	            }
			     // A fresh object replaces the stored one: only the name is carried over from the
			     // stored record, schema, query and params come from the request, and createdBy
			     // becomes whoever sends the update.
			     restSource = RestSource.builder()
			    		 .datasourceId(ds.getId())
			    		 .name(restSource.getName())
			    		 .schema(request.getSchema())
			    		 .query(request.getQuery())
			    		 .params(request.getParams())
			    		 .createdBy(getRequesterRef())
			    		 .build();
			    		 // The rebuilt object is given the request's id, the same id the stored
			    		 // record was fetched by, so the update is addressed to that record.
			    		 restSource.setId(request.getRestSourceId());
			    		 boolean status = persistenceService.restSourceOps().update(restSource);
			    		 if (!status) {
			    			 LOGGER.error("Failed to update RestSource:{}", restSource);
								throw new DatabaseException(new DefaultPayload(ResponseCode.OPERATION_FAILED,
										"Failed to update Rest Source"));
			    		 } return restSource;
		} catch (Exception e) {
				 // Every exception, including the not-found and missing-datasource checks above,
				 // is logged and leaves as DefaultApiException with OPERATION_FAILED.
				 LOGGER.error("Exception caught while updating the RestSource:{}", e.getLocalizedMessage());
				 throw new DefaultApiException(DefaultPayload.instance(e, ResponseCode.OPERATION_FAILED, e.getLocalizedMessage()));
		}
		
	}
	
	public boolean delete(String restSourceId)throws DefaultApiException{
		try {
			  LOGGER.info ("Deleting restSource: {}", restSourceId);
			  // The boolean from the persistence layer is returned unchanged; any exception is
			  // wrapped with OPERATION_FAILED.
			  return persistenceService.restSourceOps().delete(restSourceId);
		   } catch (Exception e) {
			   LOGGER.error("Cyderel data exception caught while deleting restSource: {}", restSourceId);
			   throw new DefaultApiException(DefaultPayload.instance(e, ResponseCode.OPERATION_FAILED, e.getLocalizedMessage()));
		   }
	}
	
	/**
	 * The two lookups sit outside the try, so a missing rest source or datasource leaves as
	 * ResourceNotFoundException or InvalidRequestException. Inside it only AccessControlException
	 * is translated, and anything else propagates as thrown.
	 */
	public  DataGrid execute(ExecuteRestSourceRequest req) throws Exception {
			RestSource src = persistenceService.restSourceOps().getRestSourceById(req.getRestSourceId());
			if(src == null) {
				LOGGER.info("RestSource with id {} not found", req.getRestSourceId());
				throw new ResourceNotFoundException(Resource.RESTSOURCE);
			}
			Datasource ds = persistenceService.dataSourceOps().getDatasource(src.getDatasourceId());
			if(ds==null) {
				LOGGER.info("Datasource with id {} not found", src.getDatasourceId());
				throw new InvalidRequestException("Datasource not found");
			}
			
			try { 
				// Values are checked before a context is opened, so a bad request is rejected
				// without touching the datasource. The value map is passed on unchanged, because
				// defaults are not filled in here.
				validateRequest(src.getParams(),req.getValues());
				BasicSQLExecutionContext<?> ctx = new BasicSQLExecutionContext<>(ds,src.getSchema());
				return ctx.execute(src, req.getValues());
			
			 } catch (AccessControlException e) {
				 LOGGER.error("Access control failed:{}", e.getMessage());
				 throw new InsufficientPrivilegeException(new DefaultPayload(ResponseCode.OPERATION_DENIED, e.getMessage()));
			 }
		
	}
	
    /**
     * Checks each declared param against the supplied map. Null params means there is nothing to
     * check, but values must be non-null whenever params exist. Keys in values that match no param
     * are ignored.
     */
    private void validateRequest(List<RestSource.Param> params, Map<String, Object> values) throws InvalidRequestException {
        if (params != null) {
            for (RestSource.Param param : params) {
                Object value = values.get(param.getName());

                // Together with the next test, an absent value passes only when the param is
                // optional and has a default. Example: optional param limit with default 10 and no
                // value triggers neither test and skips to the next param; without the default it
                // fails as Missing value.
                if (param.isMandatory() && value==null) {
                    throw new InvalidRequestException(new DefaultPayload(ResponseCode.INVALID_REQUEST, "Missing parameter:" + param.getName()));
                }

                if (value == null && param.getDefaultValue() == null) {
                    throw new InvalidRequestException(new DefaultPayload(ResponseCode.INVALID_REQUEST, "Missing value for:" + param.getName()));
                }

                // an omitted value falls back to the default, so there is no type to check
                if (value == null) {
                    continue;
                }
              
                // Only these three types are checked, and a type outside these cases accepts any
                // value. STRING needs a String, INT accepts Long or Integer, and DECIMAL accepts
                // only Double, so Integer 5 for a DECIMAL param is rejected while 5.0 passes.
                switch (param.getType()) {
                    case STRING:
                        if ( !(value instanceof String)) {
                            throw new InvalidRequestException(new DefaultPayload(ResponseCode.INVALID_REQUEST, "Invalid parameter type. Expected 'String' but was " + value.getClass().getSimpleName()));
                        } break;
                    case INT:
                        validateAssignable(value, Long.class, Integer.class);
                        break;
                    case DECIMAL:
                        validateAssignable(value, Double.class);
                        break;
                }
            }
        }
    }
    
	/**
	 * Tests the runtime class of the value against each candidate and stops at the first
	 * one it can be assigned to. If none matches, it throws.
	 */
	private void validateAssignable( Object value, Class... assignableFrom) throws InvalidRequestException {
		// Example: an Integer checked against Long then Integer fails the first test and returns
		// on the second. The value must be non-null because its class is read; validateRequest
		// skips nulls before calling.
		for (Class assign : assignableFrom) {
		    if (assign.isAssignableFrom(value.getClass()))
		        return;
		}
		throw new InvalidRequestException(new DefaultPayload(ResponseCode.INVALID_REQUEST,
				"Invalid parameter type"+value.getClass().getSimpleName()));
	}
}
