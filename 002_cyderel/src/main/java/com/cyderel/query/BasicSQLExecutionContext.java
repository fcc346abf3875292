/*
 * Runs stored rest-source queries and metadata lookups against one datasource. Each call borrows a
 * connection and returns it in a finally block. execute reads the query text and parameter list
 * from a cache that every context shares, then hands them, with the caller's values, to the
 * connection, which builds a DataGrid. When a default schema is set, getConnection first asks the
 * provider for a connection whose DEFAULT_SCHEMA attribute already equals it, and otherwise
 * prepares a fresh one. Creation and last-execute times are kept as plain fields and exposed
 * through getCtime and getAtime.
 */
package com.cyderel.query;

import com.cyderel.common.ApplicationException;
import com.cyderel.common.lang.DataGrid;
import com.cyderel.common.lang.GenericPoolException;
import com.cyderel.common.util.DateTimeUtil;
import com.cyderel.common.util.ObjectUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.datasource.connection.Attribute;
import com.cyderel.datasource.connection.CancellableConnection;
import com.cyderel.datasource.connection.ConnectionAttributes;
import com.cyderel.datasource.connection.ConnectionException;
import com.cyderel.datasource.connection.ConnectionProvider;
import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DelegatingConnection;
import com.cyderel.datasource.layout.DataTable;
import com.cyderel.datasource.layout.DatabaseLayout;
import com.cyderel.entity.RestSource;
import com.cyderel.entity.datasource.Datasource;
import com.cyderel.entity.datasource.DatasourceRef;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic SQL Query Context which is NOT thread safe
 * 
 */
public class BasicSQLExecutionContext<C extends DelegatingConnection<?>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BasicSQLExecutionContext.class);

    /**
     * Static and keyed by rest-source id, so contexts for every datasource read one shared store
     * of query text and parameter lists.
     */
    private static final RestSourceQueryCache RESTSOURCE_CACHE = new RestSourceQueryCache();

    /** Called when a rest source is updated; the next execute reads its stored query. */
    public static void invalidateRestSource(String restSourceId) {
        RESTSOURCE_CACHE.invalidate(restSourceId);
    }

    private final Datasource datasource;

    /**
     * Each context has its own provider instance; the datasource is passed on every request, so
     * the provider decides which connections match it.
     */
    private final ConnectionProvider connectionProvider = new ConnectionProvider();

    /*
     * represents the schema, if set on to the context it would be laid down on
     * the default schema setting on the connection prior to query execution.
     */
    private String defSchema;

    /**
     * Epoch millis of the latest execute call; it starts equal to ctime, and the metadata methods
     * do not refresh it.
     */
    private long atime;

    /**
     * Epoch millis when the context was built; final, so it never changes.
     */
    private final long ctime;

    public BasicSQLExecutionContext(Datasource ds, String defSchema) {
        Objects.requireNonNull(ds, "datasource is null");
        this.datasource = ds;
        this.defSchema = defSchema;
        this.ctime = DateTimeUtil.epochMillsNow();
        this.atime = this.ctime;
    }

    /**
     * Only src's id is used to find the query and its declared parameters; src itself is only
     * logged. Cache load failures become an unchecked ApplicationException. SQL failures,
     * including a failed default-schema preparation in getConnection, become
     * QueryExecutionException with the SQLException as cause.
     */
    public DataGrid execute(RestSource src, Map<String, Object> params) throws QueryExecutionException {

        LOGGER.debug("Executing query {}", src);

        // Marked before any work, so a call that later fails still counts as an access.
        markAccessed();
       DelegatingConnection<?> conn = null;
        try {
            String query = RESTSOURCE_CACHE.getQuery(src.getId());
            List<RestSource.Param> prms = RESTSOURCE_CACHE.getParams(src.getId());
           
            // execute the query
            conn = getConnection();
            // A fresh DataGridBuilder per call; the caller's values in params travel alongside the
            // declared parameter list prms, and the connection produces the resulting grid.
            return conn.execute(query, prms, params, new DataGrid.DataGridBuilder());
        }
        catch(ExecutionException exe){
            LOGGER.error("Failed to extract values from cache:{}", exe.getMessage());
            throw new ApplicationException("Something expected has happened; Could not process the request");
        }
        catch (SQLException ex) {
            LOGGER.error("Failed to execute restsource query:{}", ex.getMessage());
            throw new QueryExecutionException("Failed to execute restsource query:{}", ex);
        }  finally {
            // Hands the borrowed connection back whether the query succeeded or threw.
            ObjectUtil.closeQuitely(conn);
        }
    }

    /**
     * A null or blank defSchema means any connection for the datasource is accepted. Pool and
     * connection errors are wrapped in unchecked ApplicationException, while the SQLException from
     * schema preparation passes straight to the caller.
     */
    protected CancellableConnection<?> getConnection() throws SQLException {
        try {
            // Example: with defSchema "sales", a connection is accepted only if its DEFAULT_SCHEMA
            // attribute value prints as "sales"; one without the attribute fails the null check
            // before getVal is read.
            if (hasDefaultSchemaSet()) {
                // connection on the pool MUST set with default schema
                return getConnection(connection -> (connection.getAttribute(ConnectionAttributes.DEFAULT_SCHEMA) != null
                        && StringUtil.safeEquals(connection.getAttribute(ConnectionAttributes.DEFAULT_SCHEMA).getVal().toString(),
                                this.defSchema)));
            }
            // applies for any connection acceptable
            return connectionProvider.getConnection(this.datasource);
        } catch (GenericPoolException exe) {
            LOGGER.error("Unable to borrow connection from the pool", exe);
            throw new ApplicationException("Unable to get datasource connection:" + exe.getMessage());
        } catch (ConnectionException ce) {
            LOGGER.error("Could not acquire connection", ce);
            throw new ApplicationException("Unable to get datasource connection", ce);
        }
    }

    /**
     * First tries for a connection that satisfies p. If none does, it takes one without criteria
     * and applies DEFAULT_SCHEMA with defSchema to it, which is the same attribute the predicate
     * in getConnection() tests.
     */
    protected CancellableConnection<?> getConnection(Predicate<CancellableConnection<DatasourceConnection>> p)
            throws SQLException {

        try {
            CancellableConnection<?> conn = null;
            // look for a connection matching the criteria
            conn = connectionProvider.getConnection(this.datasource, p);
            if (conn != null)
                return conn;

            // no connection matches the criteria, create a fresh one
            conn = connectionProvider.getConnection(this.datasource); // creates new connection
            // status stays false if applyAttribute throws, so the finally also closes the
            // connection in that case and the exception propagates as is.
            boolean status = false;
            try {
                status = conn.applyAttribute(new Attribute<>(ConnectionAttributes.DEFAULT_SCHEMA, this.defSchema));
            } finally {
                // A connection that could not be prepared goes back before the failure is thrown.
                if (!status) {
                    ObjectUtil.closeQuitely(conn);
                }
            }
            // Reached only when applyAttribute returned false; the connection was already closed
            // in the finally, so only the error remains to raise.
            if (!status) {
                LOGGER.error("Could not set default schema: {} on the connection", this.defSchema);
                throw new SQLException("Failed to prepare connection with default schema:" + this.defSchema);
            }

            return conn;

        } catch (GenericPoolException exe) {
            LOGGER.error("Unable to borrow connection from the pool:{}", exe.getMessage());
            throw new ApplicationException("Unable to get datasource connection", exe);
        } catch (ConnectionException ce) {
            LOGGER.error("Could not acquire connection", ce);
            throw new ApplicationException("Unable to get datasource connection", ce);
        }
    }

    public DatabaseLayout getDatabaseLayout() throws SQLException {
        return getDatabaseLayout(true);
    }

    /**
     * stale goes to the metadata extractor unchanged. The connection comes through
     * getConnection(), so default-schema selection applies here too.
     */
    public DatabaseLayout getDatabaseLayout(boolean stale) throws SQLException {
       DelegatingConnection<?> conn = null;
        try {
            conn = getConnection();
            return conn.getMetadataExtractor().getDatabaseLayout(stale);
        } finally {
            ObjectUtil.closeQuitely(conn);
        }
    }

    /**
     * @return {@code true} if default schema is set
     */
    private boolean hasDefaultSchemaSet() {
        return !StringUtil.isBlank(this.defSchema);
    }

    protected void markAccessed() {
        this.atime = DateTimeUtil.epochMillsNow();
    }

    public String getDatasourceId() {
        return this.datasource.getId();
    }

    public DatasourceRef getDatasourceRef() {
        return this.datasource.datasourceRef();
    }

    protected Datasource getDatasource() {
        return this.datasource;
    }

    protected String getDefaultSchema() {
        return this.defSchema;
    }

    /**
     * Takes effect on the next connection request; a null or blank value switches back to
     * accepting any connection.
     */
    protected void setDefaultSchema(String defSchema) {
        this.defSchema = defSchema;
    }

    /**
     * The connection is still chosen by defSchema through getConnection(); the schema argument is
     * passed separately to the extractor.
     */
    public Set<DataTable> getDatabaseViews(String schema) throws SQLException {
        CancellableConnection<?> conn = null;
        try {
            conn = getConnection();
            return conn.getMetadataExtractor().getViews(schema);
        } finally {
            ObjectUtil.closeQuitely(conn);
        }
    }

    /**
     * Same pattern as getDatabaseViews, but the extractor is asked for tables.
     */
    public Set<DataTable> getDatabaseTables(String schema) throws SQLException {
       DelegatingConnection<?> conn = null;
        try {
            conn = getConnection();
            return conn.getMetadataExtractor().getTables(schema);
        } finally {
            ObjectUtil.closeQuitely(conn);
        }
    }

    public long getAtime() {
        return this.atime;
    }

    public long getCtime() {
        return this.ctime;
    }

}
