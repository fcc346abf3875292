/*
 * Manages stored datasource definitions on top of the persistence layer's datasource operations:
 * listing, creating, updating, fetching and deleting them. Create, update and test each build a
 * Datasource from the request fields in the same way, storing the credential's encryptedSecret
 * value. Persistence failures and false results are turned into DefaultApiException with
 * OPERATION_FAILED. Testing a connection does not persist anything: it opens a connection from a
 * transient definition, closes it again, and reports the outcome in a response object rather than
 * throwing.
 */
package com.cyderel.web.rest.service;

import com.cyderel.common.ApplicationException;
import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.entity.datasource.Datasource;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.Resource;
import com.cyderel.web.rest.ResourceNotFoundException;
import com.cyderel.web.rest.request.CreateDatasourceRequest;
import com.cyderel.web.rest.request.UpdateDatasourceRequest;
import com.cyderel.web.rest.response.DefaultPayload;
import com.cyderel.web.rest.response.TestConnectionResponse;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasourceService extends AbstractService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DatasourceService.class);

  public List<Datasource> listDatasources() throws DefaultApiException {
    try {
      return persistenceService.dataSourceOps().fetchAllDataSources();
    } catch (PersistenceException e) {
      LOGGER.error("Exception caught while fetching datasources");
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  /**
   * A false result from insert becomes an ApplicationException inside the try. The catch then
   * wraps it, like any other failure, into an OPERATION_FAILED DefaultApiException.
   */
  public Datasource createDatasource(CreateDatasourceRequest req) throws DefaultApiException {
    LOGGER.debug("Creating a new datasource for request: {}", req);
    try {
      Datasource ds = Datasource.builder().name(req.getName())
          .connnectionString(req.getConnectionString())
          .unrestrictedAccess(req.isUnrestrictedAccess())
          .product(req.getSystem())
          .driverSettings(req.getDriverSettings())
          .connectionSettings(req.getConnectionSettings())
          .parserConfig(req.getParserConfigs())
          .credential(req.getCredential().encryptedSecret())
          .build();

      boolean saved = persistenceService.dataSourceOps().insert(ds);
      LOGGER.info("Saved datasource: {}", ds);
      if (!saved) {
        LOGGER.warn("Failed to save datasource: {}", ds);
        throw new ApplicationException("Failed to save datasource");
      }
      return ds;
    } catch (Exception e) {
      LOGGER.error("Caught Cyderel data excpetion while saving datasource");
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  public Datasource updateDatasource(UpdateDatasourceRequest req) throws DefaultApiException {
    LOGGER.info("Updating datasource: {}", req);
    try {
      // This lookup only confirms that the id exists. The loaded entity is then replaced by one
      // built entirely from the request, so stored fields the request does not supply are not
      // carried over.
      Datasource ds = persistenceService.dataSourceOps().getDatasource(req.getDatasourceId());
      if (ds == null) {
        LOGGER.info("Datasource with id {} is not found", req.getDatasourceId());
        throw new ResourceNotFoundException(Resource.DATASOURCE);
      }
      ds = Datasource.builder().name(req.getName())
          .connnectionString(req.getConnectionString())
          .unrestrictedAccess(req.isUnrestrictedAccess())
          .product(req.getSystem())
          .driverSettings(req.getDriverSettings())
          .connectionSettings(req.getConnectionSettings())
          .parserConfig(req.getParserConfigs())
          .credential(req.getCredential().encryptedSecret())
          .build();
      // Sets the id on the newly built entity so that update targets the existing record.
      ds.setId(req.getDatasourceId());

      boolean saved = persistenceService.dataSourceOps().update(ds);
      if (!saved) {
        LOGGER.warn("Failed to update datasource: {}", ds);
        // This exception is thrown inside the try, so the catch below wraps it a second time in
        // another OPERATION_FAILED exception.
        throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED
            , "datasource update failed"));
      }

      LOGGER.info("Updated datasource {}", ds);
      return ds;
    } catch (Exception e) {
      LOGGER.error("Caught Cyderel data exception while updating datasource: {}", req);
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  public Datasource getDataSource(String datasourceId) throws DefaultApiException {
    try {
      // Returns whatever the lookup returns, including null for an unknown id; no not-found error
      // is raised here.
      return persistenceService.dataSourceOps().getDatasource(datasourceId);
    } catch (PersistenceException e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  public boolean delete(String datasourceId) throws DefaultApiException {
    try {
      LOGGER.warn("Deleting datasource: {}", datasourceId);
      // The boolean is passed through as it is; failures from the delete are wrapped as
      // OPERATION_FAILED.
      return persistenceService.dataSourceOps().deleteDatasource(datasourceId);
    } catch (Exception e) {
      LOGGER.error("Cyderel data exception caught while deleting datasource: {}", datasourceId);
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }


  public TestConnectionResponse testConnection(CreateDatasourceRequest req)
      throws DefaultApiException {
    // Builds a transient definition from the request. Nothing here inserts it, so testing leaves
    // stored datasources unchanged.
    Datasource ds = Datasource.builder().name(req.getName())
        .connnectionString(req.getConnectionString())
        .unrestrictedAccess(req.isUnrestrictedAccess())
        .product(req.getSystem())
        .driverSettings(req.getDriverSettings())
        .connectionSettings(req.getConnectionSettings())
        .parserConfig(req.getParserConfigs())
        .credential(req.getCredential().encryptedSecret())
        .build();
    LOGGER.info("Connecting to datasource {} for user {}", ds.getName(), getUserId());

    try {
      DatasourceConnection conn = ds.connectionFactory().newConnection(ds);
      // The connection is closed at once because only its creation matters. A null connection
      // yields success=false, although the message still reads "Connection successful".
      if (conn != null) {
        conn.close();
      }
      return new TestConnectionResponse(conn != null, "Connection successful");
    } catch (Exception e) {
      LOGGER.error("Caught exception while connecting to datasource", e);
      return new TestConnectionResponse(false, e.getMessage());
    }
  }
}
