/*
 * Gives the REST layer access to SQL execution contexts. connect looks up a stored datasource and
 * asks the shared SQLExecutionContextManager for a new cached context. The key of that context is
 * the connection id that all the other public methods take. Later calls fetch the context by that
 * id to run queries, read the layout, tables or views, switch schema, cancel or destroy it.
 * connect, execute and disconnect record an audit entry marked SUCCESS or FAIL. A successful query
 * also writes an execution trace for the user to the workspace, and that trace id goes into the
 * audit entry.
 */
package com.cyderel.web.rest.service;

import com.cyderel.common.lang.EnrichedRowSet;
import com.cyderel.common.lang.Pair;
import com.cyderel.common.util.UUIDGenerator;
import com.cyderel.datasource.layout.DataTable;
import com.cyderel.datasource.layout.DatabaseLayout;
import com.cyderel.entity.Audit;
import com.cyderel.entity.QueryExecutionTrace;
import com.cyderel.entity.datasource.Datasource;
import com.cyderel.entity.datasource.DatasourceRef;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.persistence.ops.WorkspaceOps;
import com.cyderel.query.BadContextStateException;
import com.cyderel.query.QueryExecutionException;
import com.cyderel.query.SQLExecutionContextManager;
import com.cyderel.query.SQLParsingException;
import com.cyderel.query.SecureSQLExecutionContext;
import com.cyderel.query.security.AccessControlException;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.InsufficientPrivilegeException;
import com.cyderel.web.rest.InvalidConnectionIdException;
import com.cyderel.web.rest.InvalidRequestException;
import com.cyderel.web.rest.Resource;
import com.cyderel.web.rest.ResourceNotFoundException;
import com.cyderel.web.rest.response.DefaultPayload;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataService extends AbstractService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DataService.class);

  /**
   * Placeholder trace id for audit entries that have no stored execution trace, which is every
   * audit except a successful query.
   */
  private static final String NOT_AVAILABLE = "Not Available";

  /**
   * The ResourceNotFoundException thrown for an unknown id is inside the try, so the generic catch
   * wraps it in a DefaultApiException after auditing a FAIL. Callers therefore only ever see
   * DefaultApiException.
   */
  public Pair<String, DatabaseLayout> connect(String datasourceId) throws DefaultApiException {
    Datasource ds = null;
    try {
      ds = persistenceService.dataSourceOps().getDatasource(datasourceId);
      if (ds == null) {
        LOGGER.info("Datasource with id {} not found", datasourceId);
        throw new ResourceNotFoundException(Resource.DATASOURCE);
      }
      LOGGER.info("Acquiring new instance of SqlExecutionContext for user {} and datasource {}",
          getRequesterRef(), datasourceId);
      SecureSQLExecutionContext<?> ctx = SQLExecutionContextManager.instance()
          .newCachedContext(ds, getRequesterRef());
      LOGGER.debug("SQL Execution Context has been created:{}", ctx);

      // The returned key is the connection id that callers pass back to execute,
      // getDatabaseLayout, disconnect and the other methods.
      Pair<String, DatabaseLayout> data = Pair.of(ctx.getKey(), ctx.getDatabaseLayout(true));

      LOGGER.trace("Adding audit trace for 'connect request'");
      audit(ds.datasourceRef(), NOT_AVAILABLE, Audit.Operation.CONNECT, "SUCCESS");
      return data;
    } catch (Exception e) {
      LOGGER.error("Unexpected exception while connecting to datasource", e);
      audit(ds, NOT_AVAILABLE, Audit.Operation.CONNECT, "FAIL");
      throw new DefaultApiException(
          DefaultPayload.instance("Failed to connect to datasource", e));
    }
  }

  /**
   * Maps failures from the context to API errors. A parse error becomes SYNTAX_ERROR, an execution
   * error becomes OPERATION_FAILED with the cause's message, and an access-control denial becomes
   * OPERATION_DENIED. Each of these writes a FAIL audit first. Other exceptions, such as
   * BadContextStateException, pass through with no audit.
   */
  public EnrichedRowSet execute(String executable, String connectionId)
      throws DefaultApiException, BadContextStateException {
    // Stays null until the context is found, so FAIL audits for an unknown connection id carry no
    // datasource reference.
    DatasourceRef ref = null;
    try {

      SecureSQLExecutionContext<?> ctx = SQLExecutionContextManager.instance()
          .get(connectionId);
      if (ctx == null) {
        LOGGER.info("Execution Context {} not found", connectionId);
        audit(ref, NOT_AVAILABLE, Audit.Operation.DATA_QUERY, "FAIL");
        throw new InvalidConnectionIdException(
            new DefaultPayload(ResponseCode.CONNECTION_NOT_FOUND));
      }
      ref = ctx.getDatasourceRef();
      EnrichedRowSet data = ctx.execute(executable, true);

      // A failed history write is logged and swallowed so the query result still reaches the
      // caller. In that case no SUCCESS audit is written, because the audit depends on the trace
      // id.
      try {
        QueryExecutionTrace trace = addExecutionTrace(persistenceService.dataSourceOps()
            .getDatasource(ctx.getDatasourceId()), executable);
        audit(ref, trace.getTraceId(), Audit.Operation.DATA_QUERY, "SUCCESS");
      } catch (PersistenceException e) {
        LOGGER.warn("Exception in writing user history {} : query : {}",
            getUserId(), executable, e);
      }

      return data;
    } catch (SQLParsingException e) {
      LOGGER
          .trace("Syntax error sql:{} and connection: {}", executable, connectionId);
      audit(ref, NOT_AVAILABLE, Audit.Operation.DATA_QUERY, "FAIL");
      throw new InvalidRequestException(
          new DefaultPayload(ResponseCode.SYNTAX_ERROR, e.getMessage()));
    } catch (QueryExecutionException e) {
      LOGGER.trace("Exception caught while executing sql:{} and connection: {}", executable,
          connectionId);
      audit(ref, NOT_AVAILABLE, Audit.Operation.DATA_QUERY, "FAIL");
      throw new InvalidRequestException(
          new DefaultPayload(ResponseCode.OPERATION_FAILED, e.getCause().getMessage()));
    } catch (AccessControlException e) {
      LOGGER.info("Access control failed:{}", e.getMessage());
      audit(ref, NOT_AVAILABLE, Audit.Operation.DATA_QUERY, "FAIL");
      throw new InsufficientPrivilegeException(
          new DefaultPayload(ResponseCode.OPERATION_DENIED, e.getMessage()));
    }
  }

  /**
   * Prunes the user's old traces before inserting the new one, so the stored count stays bounded.
   */
  private QueryExecutionTrace addExecutionTrace(Datasource datasource, String executable)
      throws PersistenceException {
    QueryExecutionTrace history = QueryExecutionTrace.builder()
        .traceId(UUIDGenerator.uuid())
        .userId(getUserId())
        .datasourceName(datasource.getName())
        .query(executable)
        .build();

    removeExpiredExecutionTraces();
    persistenceService.workspaceOps().insert(history);

    return history;
  }

  private void removeExpiredExecutionTraces()
      throws PersistenceException {

    WorkspaceOps historyOps = persistenceService.workspaceOps();
    List<QueryExecutionTrace> historyList = historyOps
        .getOnlyExecutionTraceByUserId(getUserId());
    // With 20 stored traces, the sort puts them in their natural order and the loop deletes
    // indices 14 to 19, leaving 14. The insert that follows then brings the count to 15. Below 15
    // traces, nothing is deleted.
    if (historyList != null && historyList.size() >= 15) {
      Collections.sort(historyList);
      for (int i = 14; i < historyList.size(); i++) {
        historyOps.delete(historyList.get(i).getTraceId());
      }
    }
  }

  public DatabaseLayout getDatabaseLayout(String contextId, boolean refreshed)
      throws SQLException, ResourceNotFoundException {
    SecureSQLExecutionContext<?> ctx = SQLExecutionContextManager.instance()
        .get(contextId);

    if (ctx != null) {
      // The flag is passed inverted, so refreshed=true calls getDatabaseLayout(false) and
      // refreshed=false calls getDatabaseLayout(true).
      return ctx.getDatabaseLayout(!refreshed);
    }
    LOGGER.info("Execution Context with id {} not found for session {}", contextId,
        getSessionId());
    throw new ResourceNotFoundException(
        new DefaultPayload(ResponseCode.CONNECTION_NOT_FOUND, contextId));
  }

  public void disconnect(String contextId) throws ResourceNotFoundException {
    SecureSQLExecutionContext<?> ctx = SQLExecutionContextManager.instance()
        .get(contextId);

    if (ctx != null) {
      LOGGER.debug("Destroying execution context {}", contextId);
      // The context is destroyed before the audit. The datasource reference for the audit comes
      // from the ctx variable already held.
      SQLExecutionContextManager.instance().destroy(contextId);
      audit(ctx.getDatasourceRef(), NOT_AVAILABLE, Audit.Operation.DISCONNECT, "SUCCESS");
      return;
    }

    LOGGER.info("Execution Context {} not found", contextId);
    // An unknown context is audited as a failed disconnect with no datasource reference before the
    // not-found error is thrown.
    audit(null, NOT_AVAILABLE, Audit.Operation.DISCONNECT, "FAIL");
    throw new ResourceNotFoundException(
        new DefaultPayload(ResponseCode.CONNECTION_NOT_FOUND, contextId));
  }

  public boolean setTargetSchema(String connectionId, String schema)
      throws SQLException, BadContextStateException, ResourceNotFoundException {
    SecureSQLExecutionContext<?> ctx = SQLExecutionContextManager.instance()
        .get(connectionId);
    if (ctx != null) {
      // The result is whatever selectDefaultSchema reports. An unknown connection id is an error
      // here rather than false.
      return ctx.selectDefaultSchema(schema);
    }
    throw new ResourceNotFoundException(new DefaultPayload("ConnectionId not found"));
  }

  public boolean cancel(String connectionId)
      throws InvalidConnectionIdException {
    SecureSQLExecutionContext<?> ctx = SQLExecutionContextManager.instance()
        .get(connectionId);
    if (ctx != null) {
      // Returns the context's own report of whether a running query was cancelled. An unknown id
      // throws instead of returning false.
      return ctx.cancelQueryExecution();
    }

    LOGGER.info("Execution Context with {} not found", connectionId);
    throw new InvalidConnectionIdException(
        new DefaultPayload(ResponseCode.CONNECTION_NOT_FOUND));
  }


  public Set<DataTable> getViews(String connectionId, String schema)
      throws DefaultApiException {
    try {
      SecureSQLExecutionContext<?> ctx = SQLExecutionContextManager.instance()
          .get(connectionId);
      // An unknown connectionId gives a null context. The resulting failure is caught below and
      // wrapped as a DefaultApiException, as is any other error.
      return ctx.getDatabaseViews(schema);
    } catch (Exception e) {
      LOGGER.error("Unexpected exception while extracting views from datasource", e);
      throw new DefaultApiException(
          DefaultPayload.instance("Failed to extract views from datasource", e));
    }
  }

  public Set<DataTable> getTables(String connectionId, String schema)
      throws DefaultApiException {
    try {
      SecureSQLExecutionContext<?> ctx = SQLExecutionContextManager.instance()
          .get(connectionId);
      // Same lookup and error wrapping as getViews, asking the context for tables instead of
      // views.
      return ctx.getDatabaseTables(schema);
    } catch (Exception e) {
      LOGGER.error("Unexpected exception while extracting views from datasource", e);
      throw new DefaultApiException(
          DefaultPayload.instance("Failed to extract views from datasource", e));
    }
  }
}
