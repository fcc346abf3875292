/*
 * Checks layout extraction over an in-memory H2 database whose two schemas each hold a table T
 * with different columns. connection() wraps H2's metadata in a dynamic proxy that adds every
 * result set it hands out to the shared opened list and, on request, rewrites the type code of
 * REAL columns. extractors() runs one such connection through three extractor kinds, and columns()
 * flattens what each builds into schema.table keys. The tests check that result sets get closed,
 * how a vendor type code maps, that per-schema column lists stay apart, and how layout objects
 * behave for missing tables and parent links; every proxy feeds the same list, so it is cleared
 * before each extractor run.
 */
package com.cyderel.datasource.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderel.common.config.Configuration;
import com.cyderel.datasource.connection.DelegatingConnection;
import com.cyderel.datasource.connection.JdbcConnection;
import com.cyderel.entity.datasource.Datasource;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Layout extraction against an in-memory H2 database with two schemas that both hold a table T,
 * and the layout objects the extractors build.
 */
class MetadataExtractorTest {

    private static Connection h2;
    /** Every result set the metadata handed out since the last clear. */
    private static final List<ResultSet> opened = new ArrayList<>();

    @BeforeAll
    static void database() throws Exception {
        Configuration.loadConfigurations(new File("home/conf/cyderel.yaml"));
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive until the JVM ends, not just
        // while a connection is open.
        h2 = DriverManager.getConnection("jdbc:h2:mem:layout;DB_CLOSE_DELAY=-1");
        try (Statement st = h2.createStatement()) {
            st.execute("CREATE SCHEMA S_A");
            st.execute("CREATE SCHEMA S_B");
            // Both schemas use the table name T but have disjoint column names (A1, A2 against
            // B1), so a lookup that mixes schemas shows up as extra columns.
            st.execute("CREATE TABLE S_A.T(A1 INT, A2 VARCHAR(10))");
            st.execute("CREATE TABLE S_B.T(B1 REAL)");
        }
    }

    @AfterAll
    static void close() throws SQLException {
        h2.close();
    }

    /**
     * A connection whose metadata records each result set it returns; with vendorReal its column
     * lists report REAL columns by the vendor code 100, as a driver does for a binary float.
     */
    private static DelegatingConnection<JdbcConnection> connection(boolean vendorReal) throws SQLException {
        DatabaseMetaData meta = h2.getMetaData();
        // Each metadata call is forwarded to the real H2 metadata through invoke.
        DatabaseMetaData recording = proxy(DatabaseMetaData.class, (m, args) -> {
            Object result = invoke(m, meta, args);
            // The underlying H2 result set is what gets recorded, even when a wrapper is returned,
            // so a wrapper passes the close check only if its close call reaches the real one.
            if (result instanceof ResultSet rs) {
                opened.add(rs);
                // Only column listings are rewritten; table, schema and other listings pass
                // through as H2 returns them.
                if (vendorReal && m.getName().equals("getColumns")) {
                    return proxy(ResultSet.class, (rm, rargs) -> {
                        Object value = invoke(rm, rs, rargs);
                        // Only getInt with the label DATA_TYPE is matched; reading that column by
                        // index or through another getter still gives H2's own code.
                        boolean dataType = rm.getName().equals("getInt") && "DATA_TYPE".equals(rargs[0]);
                        // The && stops before value.equals for every other call, so null results
                        // from other getters pass through. Example: a REAL column reports
                        // Types.REAL (7) and is turned into 100, while an INTEGER column keeps 4.
                        return dataType && value.equals(Types.REAL) ? 100 : value;
                    });
                }
            }
            return result;
        });
        // The anonymous subclass swaps in the recording metadata; the Datasource passed along is a
        // new, empty one.
        return new DelegatingConnection<>(new JdbcConnection(h2) {
            @Override
            public DatabaseMetaData getMetaData() {
                return recording;
            }
        }, new Datasource());
    }

    /**
     * Like InvocationHandler without the proxy argument, so a handler can be a two-argument
     * lambda.
     */
    private interface Call {
        Object apply(Method m, Object[] args) throws Throwable;
    }

    private static <T> T proxy(Class<T> type, Call call) {
        // The proxy implements exactly the one interface, defined in that interface's class
        // loader.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> call.apply(m, args)));
    }

    private static Object invoke(Method m, Object target, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause lets callers see the SQLException the real object threw.
            // Without this the proxy would throw a checked exception the interface method does not
            // declare, which arrives wrapped in UndeclaredThrowableException.
            throw e.getCause();
        }
    }

    private static List<LayoutCachingMetdataExtractor> extractors(DelegatingConnection<JdbcConnection> conn) {
        // by schema, by catalog, and Oracle's own
        return List.of(new H2MetadataExtractor(conn), new MariaDBMetadataExtractor(conn), new OracleMetadataExtractor(conn));
    }

    /** Columns by schema.table, looking into nested schemas. */
    private static Map<String, List<Column>> columns(Set<DatabaseSchema> schemas) {
        Map<String, List<Column>> found = new HashMap<>();
        for (DatabaseSchema s : schemas) {
            if (s.getSchemaList() != null) {
                // Nested schemas are searched first. The key uses only the immediate schema's
                // name, so a catalog CAT with child S holding T gives "S.T", and a later equal key
                // overwrites an earlier one.
                found.putAll(columns(s.getSchemaList()));
            }
            if (s.getDataTables() != null) {
                s.getDataTables().forEach(t -> found.put(s.getName() + "." + t.getName(), t.getColumns()));
            }
        }
        return found;
    }

    @Test
    void layoutBuildClosesEveryResultSet() throws Exception {
        for (LayoutCachingMetdataExtractor extractor : extractors(connection(false))) {
            // Cleared per extractor, so each one is judged only on the result sets it opened
            // itself.
            opened.clear();
            assertFalse(columns(extractor.getSchemaList()).isEmpty());
            // Without this guard the close loop below would pass on an empty list.
            assertFalse(opened.isEmpty());
            for (ResultSet rs : opened) {
                assertTrue(rs.isClosed(), extractor.getClass().getSimpleName() + " left a result set open");
            }
        }
    }

    @Test
    void vendorTypeCodeReadsAsOther() throws Exception {
        for (LayoutCachingMetdataExtractor extractor : extractors(connection(true))) {
            Map<String, JDBCType> types = columns(extractor.getSchemaList()).values().stream().flatMap(List::stream)
                    .collect(Collectors.toMap(Column::getName, Column::getJdbcType, (a, b) -> a));
            // B1 is declared REAL and reported as 100 by the proxy, so it must come out as OTHER,
            // while the untouched A1 stays INTEGER.
            assertEquals(JDBCType.OTHER, types.get("B1"), extractor.getClass().getSimpleName());
            assertEquals(JDBCType.INTEGER, types.get("A1"), extractor.getClass().getSimpleName());
        }
    }

    @Test
    void oracleTablesListOnlyTheColumnsOfTheirOwnSchema() throws Exception {
        // Only the third extractor kind is checked here.
        Map<String, List<Column>> columns = columns(new OracleMetadataExtractor(connection(false)).getSchemaList());
        // Exact lists in order: a listing that ignored the schema would add B1 to S_A.T or A1 and
        // A2 to S_B.T.
        assertEquals(List.of("A1", "A2"), columns.get("S_A.T").stream().map(Column::getName).toList());
        assertEquals(List.of("B1"), columns.get("S_B.T").stream().map(Column::getName).toList());
    }

    @Test
    void lookupsOfATableWithoutColumnsOrUnderAMissingSchema() {
        // The table is built without any column list.
        DataTable bare = new DataTable("BARE", "S");
        DatabaseSchema schema = new DatabaseSchema("S", Set.of(bare));
        DatabaseLayout layout = new DatabaseLayout(Set.of(schema), Set.of(bare));
        // Empty sets rather than null, both with and without a schema name.
        assertEquals(Set.of(), layout.getTableColumns("BARE", "S"));
        assertEquals(Set.of(), layout.getTableColumns("BARE"));
        assertEquals(Optional.empty(), schema.getDataTable("BARE", "MISSING"));
    }

    private static DatabaseSchema childOfCatalog() {
        DatabaseSchema parent = new DatabaseSchema("CAT");
        // The child points at its parent and the parent's list then holds the child, so the two
        // objects refer to each other.
        DatabaseSchema child = new DatabaseSchema("S", parent, null, new HashSet<>(), null);
        parent.setSchemaList(new HashSet<>(Set.of(child)));
        return child;
    }

    @Test
    void childSchemaThatPointsAtItsParentHashesComparesAndPrints() {
        DatabaseSchema child = childOfCatalog();
        // Two trees built separately compare equal despite the cycle.
        assertEquals(childOfCatalog(), child);
        assertEquals(childOfCatalog().getParent(), child.getParent());
        // The hash matches that of a parentless schema with the same name, so the parent link
        // plays no part in it.
        assertEquals(new DatabaseSchema("S", null, null, new HashSet<>(), null).hashCode(), child.hashCode());
        // The parent prints and returns instead of following the cycle without end.
        assertTrue(child.getParent().toString().startsWith("DatabaseSchema("));
    }
}
