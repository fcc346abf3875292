/*
 * Reads and writes query execution traces and bookmarks through the inherited H2Ops helpers. Trace
 * listings come in pairs: one overload caps the result at DEFAULT_LIMIT_SIZE and another takes the
 * cap from the caller, while getOnlyExecutionTraceByUserId passes no cap. Keyword searches wrap
 * the keyword in % on both sides for LIKE and try a second column only after the first comes back
 * empty. Deletes match one id and report success only when exactly one row is removed.
 */
package com.cyderel.persistence.ops;

import static com.cyderel.persistence.ops.WhereClause.where;

import com.cyderel.entity.Bookmark;
import com.cyderel.entity.QueryExecutionTrace;

import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkspaceOps extends H2Ops {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkspaceOps.class);
    /**
     * Wrapped around keywords on both sides, so "sales" becomes the pattern %sales%.
     */
    private static String LIKE_SEARCH = "%";
    /**
     * Row cap used by the overloads that take no limit argument.
     */
    private static int DEFAULT_LIMIT_SIZE = 10;

    public WorkspaceOps(JdbcConnectionPool h2ConPool) {
        super(h2ConPool);
    }

    public List<QueryExecutionTrace> fetchAllUserQueryExecutionTrace() throws PersistenceException {
        // Passes null as the where clause, so the only restriction set here is the limit.
        return query(DEFAULT_LIMIT_SIZE, QueryExecutionTrace.class, null);
    }

    public List<QueryExecutionTrace> fetchAllUserQueryExecutionTrace(int limit) throws PersistenceException {
        return query(limit, QueryExecutionTrace.class, null);
    }

    public List<QueryExecutionTrace> searchAllUserQueryExecutionTrace(String keyword) throws PersistenceException {
        // Searches datasourceName first. The query column is searched only when that finds
        // nothing.
        List<QueryExecutionTrace> traces = query(QueryExecutionTrace.class, where("datasourceName").like(), LIKE_SEARCH + keyword + LIKE_SEARCH);
        // A non-empty first result is returned as is, even if the query column would match further
        // rows.
        if (traces.isEmpty()) {
            traces = query(QueryExecutionTrace.class, where("query").like(), LIKE_SEARCH + keyword + LIKE_SEARCH);
        }
        return traces;
    }

    public List<QueryExecutionTrace> searchExecutionTraceByUserId(String userId, String keyword) throws PersistenceException {
        // Parameters bind in clause order: userId for user_id, then the wrapped keyword for the
        // LIKE column. It falls back to the query column only on an empty result.
        List<QueryExecutionTrace> queryExecutionTraces = query(QueryExecutionTrace.class, where("user_id").eq_QMark().and("datasourceName").like(), userId, LIKE_SEARCH + keyword + LIKE_SEARCH);
        if (queryExecutionTraces.isEmpty()) {
            queryExecutionTraces = query(QueryExecutionTrace.class, where("user_id").eq_QMark().and("query").like(), userId, LIKE_SEARCH + keyword + LIKE_SEARCH);
        }
        return queryExecutionTraces;
    }

    public List<QueryExecutionTrace> getExecutionTraceByUserId(String userId) throws PersistenceException {
        return query(DEFAULT_LIMIT_SIZE, QueryExecutionTrace.class, where("user_id").eq_QMark(), userId);
    }

    public List<QueryExecutionTrace> getExecutionTraceByUserId(String userId, int limit) throws PersistenceException {
        return query(limit, QueryExecutionTrace.class, where("user_id").eq_QMark(), userId);
    }

    public List<QueryExecutionTrace> getOnlyExecutionTraceByUserId(String userId) throws PersistenceException {
        return query(QueryExecutionTrace.class, where("user_id").eq_QMark(), userId);
    }

    public Bookmark getBookmarkById(String bookmarkId) throws PersistenceException {
        // The id is embedded as a quoted literal, unlike getBookmarks, which binds the user id as
        // a parameter.
        return queryForOne(Bookmark.class, where("bookmark_id").eq(bookmarkId));
    }

    public List<Bookmark> getBookmarks(String id) throws PersistenceException {
        return query(Bookmark.class, where("user_id").eq_QMark(), id);
    }

    public boolean create(QueryExecutionTrace trace) throws PersistenceException {
        LOGGER.debug("creating user history {}", trace);
        return insert(trace);
    }

    public boolean delete(String traceId) throws PersistenceException {
        LOGGER.info("deleting  user history {}", traceId);
        // Returns false when no row has this trace_id, or when more than one does.
        int count = delete(QueryExecutionTrace.class, where("trace_id").eq(traceId));
        return count == 1;
    }

    public boolean delete(QueryExecutionTrace trace) throws PersistenceException {
        LOGGER.info("deleting  user history {}", trace);
        int count = delete(QueryExecutionTrace.class, where("trace_id").eq(trace.getTraceId()));
        return count == 1;
    }

    public boolean delete(Bookmark bookmark) throws PersistenceException {
        LOGGER.info("deleting  user history {}", bookmark);
        // Matches bookmark_id against bookmark.getId(); as with the trace deletes, only a count of
        // exactly one returns true.
        int count = delete(Bookmark.class, where("bookmark_id").eq(bookmark.getId()));
        return count == 1;
    }


}
