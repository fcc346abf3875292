/*
 * Runs SQL for one user against one datasource while enforcing that user's table, column, row and
 * redaction policies. The constructor starts two pool tasks that build the access and redaction
 * indexes. execute parses the query and checks its table and column references against the access
 * index. It then rewrites the first statement with row filters, runs it on a cancellable
 * connection and wraps the result in a redacting cursor or grid. The indexes and the hasErrors
 * flag are shared between those tasks and the calling thread, and after a failure the context
 * refuses further work. Datasources marked unrestricted skip parsing, checks and redaction.
 */
package com.cyderel.query;

import com.cyderel.common.lang.BiFunctionWithThrows;
import com.cyderel.common.lang.CacheKeyAware;
import com.cyderel.common.lang.Cursor;
import com.cyderel.common.lang.EnrichedDataGrid;
import com.cyderel.common.lang.EnrichedRowSet;
import com.cyderel.common.lang.GlobalThreadpool;
import com.cyderel.common.lang.QueryResultExtractor;
import com.cyderel.common.lang.SupplierWithThrows;
import com.cyderel.common.util.AsyncUtil;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.ObjectUtil;
import com.cyderel.common.util.UUIDGenerator;
import com.cyderel.datasource.connection.CancellableConnection;
import com.cyderel.datasource.connection.DelegatingConnection;
import com.cyderel.datasource.layout.DatabaseLayout;
import com.cyderel.entity.datasource.Datasource;
import com.cyderel.entity.policy.AccessPolicy;
import com.cyderel.entity.policy.RedactionPolicy;
import com.cyderel.entity.user.UserRef;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.query.security.AccessControlException;
import com.cyderel.query.security.AccessIndex;
import com.cyderel.query.security.AccessIndexGenerator;
import com.cyderel.query.security.ColumnReference;
import com.cyderel.query.security.RLSVisitor;
import com.cyderel.query.security.RedactionIndex;
import com.cyderel.query.security.RedactionIndexGenerator;
import com.cyderel.query.security.References;
import com.cyderel.query.security.SQLVisitorException;
import com.cyderel.query.security.SelectQueryVisitor;
import com.cyderel.query.security.TableReference;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Collection;
import java.util.Objects;

import lombok.Data;

import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOrderBy;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.parser.SqlParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query execution and dataset redaction context implementation
 * 
 *
 * @param <C>
 */
public class SecureSQLExecutionContext<C extends DelegatingConnection<?>> extends BasicSQLExecutionContext<C> implements CacheKeyAware<String> {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SecureSQLExecutionContext.class);

    /**
     * Waited once, and only when an access check finds the access or redaction index not yet
     * built; if one is still missing after this, the context is marked as failed.
     */
    private static final Duration INDEX_GENERATION_WAIT_TIME  = Duration.ofSeconds(2L);

    /**
     * Returned by getKey as the cache key; a random UUID when the two-argument constructor is
     * used.
     */
    private String id;
    /**
     * Creates the datasource-specific parser used by parse; the shorter constructors supply
     * SQLParserFactory.
     */
    private ParserFactory factory;
    /**
     * Written by a pool task started in the constructor and null until that task finishes; answers
     * table and column access and supplies the per-table row predicates used by
     * applyRowPredicates.
     */
    private AccessIndex accessIndex;
    /**
     * Written by the second pool task, also null until it finishes; handed to
     * RedactableCursorBuilder so result values can be redacted.
     */
    private RedactionIndex redactionIndex;
    /** Whose policies the indexes hold. */
    private final UserRef user;
    /**
     * Set by either index task on failure, or by enforceAccessContorlList when an index is still
     * missing; nothing clears it, so once true execute and selectDefaultSchema refuse every later
     * call.
     */
    private volatile boolean hasErrors;
    /**
     * The query last started by execute, kept so cancelQueryExecution can reach it while execute
     * is blocked waiting; null before the first execute.
     */
    private CancellableConnection<?>.QueryFuture<ResultSet> future;

    public SecureSQLExecutionContext(Datasource ds, UserRef user) {
        // Generates a fresh UUID for the id.
        this(UUIDGenerator.uuid(), ds, user);
    }

    public SecureSQLExecutionContext(String id, Datasource ds, UserRef user) {
        // Uses the default parser factory and leaves all three suppliers null, so the full
        // constructor falls back to the inherited layout lookup and the persistence service's
        // policy operations.
        this(id, ds, new SQLParserFactory(), null, null, null, user);
    }

    /**
     * Both indexes are built asynchronously, so this returns before either exists; an immediate
     * execute depends on the wait in enforceAccessContorlList.
     */
    public SecureSQLExecutionContext(String id, Datasource ds, ParserFactory factory, SupplierWithThrows<DatabaseLayout> layoutSupplier, 
        BiFunctionWithThrows<String, String, Collection<AccessPolicy>> accessPolicySupplier, BiFunctionWithThrows<String, String, Collection<RedactionPolicy>> redactionPolicySupplier,
        UserRef user) {

        super(ds, null);
        this.id = id;
        this.factory = factory;
        this.user = user;

            // configure layout supplier; inject parent method reference if needed
            SupplierWithThrows<DatabaseLayout> layouts = layoutSupplier != null ? 
                layoutSupplier : this::getDatabaseLayout;

            // configure acl supplier; if not provided use the persistence service's accessPolicyOps
            BiFunctionWithThrows<String, String, Collection<AccessPolicy>> accessPolicies = accessPolicySupplier != null ? 
                accessPolicySupplier : PersistenceServiceFactory.getPersistenceService().accessPolicyOps()::getAccessRoles;
            
            BiFunctionWithThrows<String, String, Collection<RedactionPolicy>> redactionPolicies = redactionPolicySupplier != null ? 
                redactionPolicySupplier : PersistenceServiceFactory.getPersistenceService().redactionPolicyOps()::getRedactionRoles;
            
            LOGGER.debug("Submitting Callable for AccessIndex generation for context:{}", this);
            // Both generators get the same datasource id, layout supplier and user, so the two
            // indexes describe one layout for one user.
            AccessIndexGenerator indexGenerator= AccessIndexGenerator.builder()
                .datasourceId(ds.getId())
                .layoutSupplier(layouts)
                .roleSupplier(accessPolicies)
                .user(user)
                .build();

            RedactionIndexGenerator redactionGenerator= RedactionIndexGenerator.builder()
                .datasourceId(ds.getId())
                .layoutSupplier(layouts)
                .roleSupplier(redactionPolicies)
                .user(user)
                .build();

            // Each index is built in its own task on the shared pool; they run independently, and
            // a failure in either sets hasErrors without stopping the other.
            GlobalThreadpool.instance().submit(()-> {
                try {
                    accessIndex = indexGenerator.call();
                    LOGGER.debug("Access Index generation completed");
                }
                catch(Exception e) {
                    LOGGER.error("Exception caught while executing access index generation", e);
                    hasErrors = true; 
                }
            });

            GlobalThreadpool.instance().submit(()-> {
                try {
                    redactionIndex = redactionGenerator.call();
                    LOGGER.debug("Redaction Index generation completed");
                }
                catch(Exception e) {
                    LOGGER.error("Exception caught while executing access index generation", e);
                    hasErrors = true; 
                }
            });
    }

    /**
     * This command should result in the setting of default schema for individual
     * SQL queries so that users don't have to explicitly specify it
     * 
     * @throws BadContextStateException
     * @throws SQLException 
     */
    public boolean selectDefaultSchema(String defSchema) throws BadContextStateException, SQLException {
        // A context with errors is refused before any datasource or layout lookup.
        if(hasErrors()) {
            throw new BadContextStateException("SQLExecutionContext has errors");
        }

        // Decided by the datasource's specifics: SnowflakeProperties returns false, so a Snowflake
        // datasource always ends here with UnsupportedOperationException, while VerticaProperties
        // returns true and goes on to the layout check.
        if(!getDatasource().specifics().defaultSchemaSupport()) {
            LOGGER.info("The datasource does not support setting of default schema");
            throw new UnsupportedOperationException("Datasource does not support setting default schema");
        }

        final DatabaseLayout layout = getDatabaseLayout();

        // A layout without schemas, or an unknown schema name, ends in false rather than an
        // exception.
        if(layout.hasSchemas() && layout.getSchema(defSchema) != null) {
                final String defaultSchemaCmd = getDatasource()
                    .specifics().getInstruction(DatasourceProperties.InstructionType.SET_DEFAULT_SCHEMA, defSchema);

                // The instruction text is only checked for presence and is not run here;
                // setDefaultSchema records the name, which the reference and row-filter visitors
                // later read through getDefaultSchema.
                if(defaultSchemaCmd != null) {
                    setDefaultSchema(defSchema);
                    return true;
                } else {
                    LOGGER.info("SET_DEF_SCHEMA command not found for schema:{} and datasource:{}", defSchema, getDatasource());
                }
            }
        else {
            LOGGER.info("Schema with name {} not found; unable to set default schema", defSchema);
        } 

        return false;
    }


    /**
     * Returns a fully built grid; with streamEnabled it instead returns a row set that keeps the
     * connection, statement and result set open and takes over closing them. On every other path,
     * including errors and cancellation, the finally block closes them.
     */
    public EnrichedRowSet execute(String sql, boolean streamEnabled)  throws BadContextStateException, QueryExecutionException, SQLParsingException {
        if(hasErrors()) {
            LOGGER.error("Execution Context is in error state: {}", this);
            throw new BadContextStateException("Context has errors");
        }

        // Gathers the connection, statement and result set as each is obtained, so the finally
        // block closes whatever exists at the point of failure.
        final JdbcContext jdbcContext = new JdbcContext();
        boolean closeJdbcContext = true;
        
        try {
            LOGGER.trace("Executing query: {} on datastore: {}", sql, getDatasource());
            markAccessed();
            
            /**
             * Evaluate an AccessOperation requests from this context to check if user can access
             * the resources specified in the query obj
             */
            References refs = null;

            // For an unrestricted datasource the SQL runs as written, refs stays null and the
            // plain cursor or grid path below is taken.
            if(!getDatasource().isUnrestrictedAccess()) {
                // An empty statement list would fail at get(0) in the check below and surface as
                // QueryExecutionException.
                final SqlNodeList sqlTree = parse(sql);
                // Only the first statement is inspected, and the rewrite keeps only that one. A
                // DESCRIBE TABLE alone bypasses access checks and row filters; in a longer script
                // it is refused, as the whole script would run unchecked.
                if(sqlTree.size() > 1 || sqlTree.getList().get(0).getKind() != SqlKind.DESCRIBE_TABLE) {
                    LOGGER.trace("Finding database object references in sql tree {}", sqlTree);
                    refs = findReferences(sqlTree, getDatabaseLayout());
        
                    LOGGER.debug("Refs:{}", refs);
                    // Runs before the rewrite because it waits for the indexes and throws if they
                    // are missing; applyRowPredicates binds accessIndex in a method reference,
                    // which throws NullPointerException if it is still null.
                    enforceAccessContorlList(refs);
                    // From here sql holds only the regenerated first statement with row filters,
                    // not the caller's text.
                    sql = applyRowPredicates(sqlTree, getDatabaseLayout());
                } 
            }
    
            /**Execute the query asynchronously**/
            final CancellableConnection<?> conn = getConnection();
            jdbcContext.setConnection(conn);

            // Stored in the field before the blocking get so a concurrent cancelQueryExecution can
            // reach it.
            future = conn.executeAsync(sql);
            jdbcContext.setStatement(future.getStatement());

            final ResultSet rs = future.get();
            // Registered before the error and cancel checks so that the finally block also closes
            // the result set on those early exits.
            jdbcContext.setResultSet(rs);

            // A failed query is signalled through the future; it is rethrown with the future's
            // exception as cause.
            if(future.isError()) {
                throw new QueryExecutionException("Query future has errors", future.getException());
            }

            if(future.isCancelled()) {
                LOGGER.info("Query execution was cancelled");
                // return empty dataset if cancelled
                return EnrichedDataGrid.empty();
            }

            if(streamEnabled) {
                QueryResultExtractor<EnrichedRowSet> extractor = null;

                if(!getDatasource().isUnrestrictedAccess()) {
                    // Restricted datasources stream through RedactableCursorBuilder, which
                    // receives the redaction index, the references found above and the JDBC
                    // context.
                    extractor = new RedactableCursorBuilder(redactionIndex, refs, jdbcContext);
                }
                else {
                    extractor =  Cursor.builder(jdbcContext);
                }

                EnrichedRowSet rowset = extractor.extract(rs);
                // Cleared only after extraction succeeds, so a failing extract still closes
                // everything; from here the returned row set holds the JDBC resources.
                closeJdbcContext = false;

                return rowset;
            }

            if(!getDatasource().isUnrestrictedAccess()) {
                // The grid is built from the redacted rows before the finally block closes the
                // JDBC resources.
                final EnrichedRowSet redacted = new RedactableCursorBuilder(redactionIndex, refs, jdbcContext).extract(rs);
                return EnrichedDataGrid.builder().extract(redacted);
            }

            return EnrichedDataGrid.builder().extract(rs);
        } catch (QueryExecutionException | SQLParsingException | AccessControlException e) {
            throw e;
        } catch (Throwable e) {
            LOGGER.error("Exception caught during query execution", e);
            throw new QueryExecutionException("Exception caught during query execution", e);
        } finally {
            if(closeJdbcContext) {
                jdbcContext.close();
            }     
        }
    }

    /**
     * Rewrites only the first statement: RLSVisitor walks it with the layout, the default schema,
     * the product and the access index's per-table row predicates, then regenerates SQL text with
     * those filters. accessIndex must be non-null on entry.
     */
    private String applyRowPredicates(SqlNodeList sqlTree, DatabaseLayout layout) throws SQLVisitorException {
        Objects.requireNonNull(sqlTree, "sqlTree is null");

        final SqlNode node = sqlTree.get(0);
        final RLSVisitor visitor = new RLSVisitor(()-> layout, getDefaultSchema(), accessIndex::getTablesRowPredicates, getDatasource().getProduct());
        visitor.visit(node);

        /**Now that the sql tree has specified row filters, regenerate the orignal query**/
        return visitor.getQueryWithRowFilters();
    }


    /**
     * Builds a datasource-specific parser from the factory; a Calcite parse failure is logged at
     * debug and rethrown as SQLParsingException carrying only its message.
     */
    SqlNodeList parse(String sql) throws SQLParsingException {
        try {
            LOGGER.trace("Instantiating parser for sql {} and datasource {}", sql, getDatasource());
            final SQLParserWrapper parser = factory.newParser(getDatasource(), sql);
            LOGGER.trace("Parsing query {} with parser {}", sql, parser);
            return parser.parse();
        } catch(SqlParseException e) {
            LOGGER.debug("Failed to parse sql: {}", sql , e); 
            throw new SQLParsingException(e.getMessage());
        }
    }

    /**
     * Collects table and column references from the first statement only. A plain SELECT is
     * visited directly, and an ORDER BY is unwrapped to the query it orders, which is cast to
     * SqlSelect. Any other kind, such as INSERT or UPDATE, gets IllegalArgumentException, so only
     * these forms and a lone DESCRIBE TABLE get through on a restricted datasource.
     */
    References findReferences(SqlNodeList sqlTree, DatabaseLayout layout) throws SQLVisitorException {
        Objects.requireNonNull(sqlTree, "sqlTree is null");

        final SqlNode node = sqlTree.get(0);
        if(node.getKind() == SqlKind.SELECT) {
            final SelectQueryVisitor visitor = new SelectQueryVisitor(()-> layout, getDefaultSchema());
            return visitor.visit((SqlSelect)node);
        }
        else if(node.getKind() == SqlKind.ORDER_BY) {
            final SelectQueryVisitor visitor = new SelectQueryVisitor(()-> layout, getDefaultSchema());
            return visitor.visit((SqlSelect)((SqlOrderBy)node).query);
        }
        else {
            LOGGER.error("Unexpected node of type:{}", node.getKind().name());
            throw new IllegalArgumentException("Unexpected sql node of type:" + node.getKind().name());
        }

    }

    /**
     * Given the refs obj, check if the provide user has access to the specified table and columns
     * @param refs
     * @throws BadContextStateException
     */
    void enforceAccessContorlList(References refs) throws BadContextStateException {
        Objects.requireNonNull(refs, "refs are null");

        // Both indexes are required even though only the access index is read here, because
        // execute later passes the redaction index to the cursor.
        if(accessIndex == null || redactionIndex == null) {
            /**Lets wait for a bit to see if index has been built; not a best practise**/
            AsyncUtil.waitQuietly(INDEX_GENERATION_WAIT_TIME);

            // Failing here also sets hasErrors, so this context refuses every later call even if
            // the indexes finish afterwards.
            if(hasErrors() || accessIndex == null || redactionIndex == null) {
                LOGGER.error("Either the access index generation encounterd errors or it's stuck");
                hasErrors = true; /**Lets mark it as the access index still has not been generated**/
                throw new BadContextStateException("AccessIndex Unavailable");
            }
        }

        LOGGER.trace("Enforcing ACL for refs: {}", refs);
        // Every referenced table must be accessible by name and schema; the first one that is not
        // aborts with AccessControlException, and a null or empty list skips the check.
        if(!CollectionUtil.isNullOrEmpty(refs.getTableRefs())) {
            for(TableReference ts: refs.getTableRefs()) {
                if(!accessIndex.hasTableAccess(ts.name(), ts.schema())) {
                    LOGGER.debug("ACL evaluation failed for table:{}", ts);
                    throw new AccessControlException("ACL evaluation failed for table:" + ts);
                }
            }
        }

        if(!CollectionUtil.isNullOrEmpty(refs.getColumnRefs())) {
            for(ColumnReference cr : refs.getColumnRefs()) {
                final TableReference tr = cr.tableRef();

                // Checked against the owning table's name and schema, so the same column name can
                // be allowed in one table and denied in another.
                if(!accessIndex.hasColumnAccess(cr.name(), tr.name(), tr.schema())) {
                    LOGGER.debug("ACL evaluation failed for column:{}", cr);
                    throw new AccessControlException("ACL evaluation failed for column:" + cr);  
                }
            }
        }
    }


    /**
     * Only the most recent query can be cancelled, since the field holds the last future; with no
     * query started yet this reports true.
     */
    public boolean cancelQueryExecution() {
        if(future != null) {
            return future.cancel(true);
        }
        else {
            LOGGER.debug("Query future is null; evaluating it as cancelled");
            return true;
        }
    }

    
    public boolean hasErrors() {
        return hasErrors;
    }


    @Override
    public String getKey() {
        // Identifies this context for CacheKeyAware callers.
        return id;
    }

    public UserRef getUser() {
        return user;
    }

    /**
     * Invalidates the access index, if it has been generated
     */
    public void destroy() {
        LOGGER.info("Destroying context:{}", this);

        // Only the access index is invalidated; the redaction index is left alone, and an access
        // index still being built at this point is not invalidated.
        if(accessIndex != null) {
            accessIndex.invalidate();
        }
    }

    /**
     * Lombok generates accessors for the three fields; execute fills them as it goes and either
     * closes the object itself or leaves it with the streaming cursor.
     */
    @Data
    public class JdbcContext implements AutoCloseable {
        private DelegatingConnection<?> connection;
        private Statement statement;
        private ResultSet resultSet;

        @Override
        public void close() {
            // Closes in reverse order of acquisition: result set, then statement, then connection.
            ObjectUtil.closeQuitely(resultSet);
            ObjectUtil.closeQuitely(statement);
            ObjectUtil.closeQuitely(connection);

            LOGGER.trace("Closed JdbcContext");
        }
    }
}
