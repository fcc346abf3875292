/*
 * Serves a user's workspace, which holds query execution traces (history) and saved query
 * bookmarks, by delegating each call to the workspace operations of the inherited
 * persistenceService. Per-user methods scope their reads and writes with the inherited
 * getUserId(), while listing and searching all users' traces take no user filter. Each method
 * turns a PersistenceException into a DefaultApiException carrying OPERATION_FAILED and the cause,
 * so callers see a single exception type. deleteBookmark also reports a missing or foreign
 * bookmark with ResourceNotFoundException.
 */
package com.cyderel.web.rest.service;

import com.cyderel.common.util.StringUtil;
import com.cyderel.entity.Bookmark;
import com.cyderel.entity.QueryExecutionTrace;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.Resource;
import com.cyderel.web.rest.ResourceNotFoundException;
import com.cyderel.web.rest.request.CreateBookmarkRequest;
import com.cyderel.web.rest.response.DefaultPayload;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkspaceService extends AbstractService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkspaceService.class);

    /**
     * Returns every user's traces with no user filter. Persistence failures are logged with their
     * message and rethrown as an OPERATION_FAILED API error.
     */
    public List<QueryExecutionTrace> listUsersExecutionTrace() throws DefaultApiException {
        try {
            return persistenceService.workspaceOps().fetchAllUserQueryExecutionTrace();
        } catch (PersistenceException e) {
            LOGGER.error("Vantor data exception caught while fetching list of users:{}",
                    e.getMessage());
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
        }
    }

    /**
     * Works like listing all traces, but passes the keyword unchanged to the persistence search,
     * so the matching rules are decided there.
     */
    public List<QueryExecutionTrace> searchUsersExecutionTrace(String keyword) throws DefaultApiException {
        try {
            return persistenceService.workspaceOps().searchAllUserQueryExecutionTrace(keyword);
        } catch (PersistenceException e) {
            LOGGER.error("Vantor data exception caught while fetching list of users:{}",
                    e.getMessage());
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
        }
    }

    /**
     * Copies only trace id, user id, datasource name and query into a fresh trace, so any other
     * fields set on the input are not stored. Any exception, not only persistence ones, becomes
     * OPERATION_FAILED, and the insert's Boolean result is returned as is.
     */
    public Boolean create(QueryExecutionTrace userHistory) throws DefaultApiException {
        try {
            LOGGER.debug("Processing user history  request for user {}", userHistory.getUserId());
            QueryExecutionTrace uHistory = QueryExecutionTrace
                    .builder(
                    ).traceId(userHistory.getTraceId()).userId(userHistory.getUserId())
                    .datasourceName(userHistory.getDatasourceName()).query(userHistory.getQuery())
                    .build();
            return persistenceService.workspaceOps().insert(uHistory);
        } catch (Exception e) {
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
        }
    }

    /**
     * Lists the traces of the current user only, whose id comes from getUserId() rather than from
     * a parameter.
     */
    public List<QueryExecutionTrace> fetchSelfHistory() throws DefaultApiException {

        try {
            return persistenceService.workspaceOps().getExecutionTraceByUserId(getUserId());
        } catch (PersistenceException e) {
            LOGGER.error("Exception caught while fetching user");
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
        }
    }

    /**
     * Keyword search limited to the current user's traces, with the same error handling as the
     * unscoped search.
     */
    public List<QueryExecutionTrace> searchSelfHistory(String keyword) throws DefaultApiException {
        try {
            return persistenceService.workspaceOps().searchExecutionTraceByUserId(getUserId(), keyword);
        } catch (PersistenceException e) {
            LOGGER.error("Exception caught while fetching user");
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
        }
    }

    /**
     * Returns the current user's bookmarks. If the fetch fails, the user id is read again for the
     * log line.
     */
    public List<Bookmark> fetchBookmarks() throws DefaultApiException {
        try {
            return persistenceService.workspaceOps().getBookmarks(getUserId());
        } catch (PersistenceException e) {
            LOGGER.error("Exception caught while fetching bookmarks for user {}:{}", getUserId(),
                    e.getMessage());
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
        }
    }

    /**
     * The owner always comes from getUserId() and never from the request, so a caller can only
     * create bookmarks under its own id. The same built object is returned after the insert
     * succeeds.
     */
    public Bookmark createBookmark(CreateBookmarkRequest req) throws DefaultApiException {
        Bookmark bookmark = Bookmark.builder().userId(getUserId()).query(req.getQuery())
                .name(req.getName()).datasource(req.getDatasource()).schema(req.getSchema())
                .build();
        try {
            persistenceService.workspaceOps().insert(bookmark);
            return bookmark;
        } catch (PersistenceException e) {
            LOGGER.error("Exception caught while saving bookmark {}:{}", bookmark, e.getMessage());
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
        }
    }

    public void deleteBookmark(String bookmarkId) throws DefaultApiException {
        try {
            Bookmark bookmark = persistenceService.workspaceOps().getBookmarkById(bookmarkId);
            // A bookmark owned by another user is treated exactly like a missing one, so the
            // response does not reveal that the id exists.
            if (bookmark == null || !StringUtil.safeEquals(bookmark.getUserId(), getUserId())) { // only the caller's own
                LOGGER.info("Bookmark not found: {}", bookmarkId);
                throw new ResourceNotFoundException(Resource.BOOKMARK);
            }
            // A false result from delete is raised as a PersistenceException inside the try, so it
            // reaches the catch below and surfaces as OPERATION_FAILED.
            if (!persistenceService.workspaceOps().delete(bookmark)) {
                throw new PersistenceException("Failed to update user bookmark");
            }
        } catch (PersistenceException e) {
            LOGGER.error("Failed to delete bookmark {}:{}", bookmarkId, e.getMessage());
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
        }
    }

}
