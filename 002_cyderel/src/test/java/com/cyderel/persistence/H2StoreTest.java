/*
 * Exercises the H2 file store in a fresh temporary folder per test. open() builds a
 * PersistenceService over a jdbc:h2:file URL in that folder, and each test disposes the stores and
 * pools it opens, in finally where it can. The checks cover schema creation against the model's
 * relations, session and user round trips through UserOps, data kept across a dispose and reopen,
 * a query on an empty JSON table, and H2PersistenceStoreManager.resolveState changing an existing
 * table when a later model differs.
 */
package com.cyderel.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderel.entity.user.User;
import com.cyderel.entity.user.UserRole;
import com.cyderel.entity.user.UserSession;
import com.cyderel.ext.realm.UserRealm;
import com.cyderel.persistence.ops.UserOps;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class H2StoreTest {

    /**
     * JUnit supplies a new empty folder for each test, so every test starts without a database
     * file.
     */
    @TempDir
    Path dir;

    private String url() {
        return "jdbc:h2:file:" + dir.resolve("cyderel");
    }

    private PersistenceService<?> open() throws Exception {
        return PersistenceServiceFactory.loadPersistenceService(url(), false);
    }

    @Test
    void newStoreGetsEveryTableOfTheModel() throws Exception {
        // Opening and disposing at once is enough to create the schema that is then read back.
        open().dispose();
        Set<String> tables = new TreeSet<>();
        try (Connection con = DriverManager.getConnection(url(), "sa", "");
                ResultSet rs = con.getMetaData().getTables(null, "PUBLIC", "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME").toLowerCase());
            }
        }
        // Set equality: one table too many or too few fails the test.
        Set<String> model = new DefaultPersistenceModel().getAllRelationDefinitions().stream()
                .map(r -> r.getName().toLowerCase()).collect(Collectors.toCollection(TreeSet::new));
        assertEquals(model, tables);
    }

    @Test
    void sessionRoundTripThroughUserOps() throws Exception {
        PersistenceService<?> store = open();
        try {
            UserOps ops = store.localUserOps();
            assertTrue(ops.saveUserSession(new UserSession("tok-1", "u1", "cli", UserRole.ADMIN, true)));
            UserSession read = ops.fetchUserSession("tok-1");
            assertEquals("u1", read.getUserId());
            assertEquals(UserRole.ADMIN, read.getAuthorizedAs());
            assertTrue(read.isActive());

            // After deactivation the session can still be fetched but reads as inactive; only
            // delete makes the fetch return null.
            assertTrue(ops.deactivateUserSession("tok-1"));
            assertFalse(ops.fetchUserSession("tok-1").isActive());

            assertTrue(ops.deleteUserSession("tok-1"));
            assertNull(ops.fetchUserSession("tok-1"));
        } finally {
            store.dispose();
        }
    }

    @Test
    void secondStartOnTheSameFolderKeepsTheData() throws Exception {
        PersistenceService<?> store = open();
        User user = User.builder().userId("u1").name("User One").email("u1@acme.example")
                .realm(UserRealm.Type.NATIVE).active(true).secret("s").build();
        assertTrue(store.localUserOps().create(user));
        // Disposed before reopening, so the second store starts from what the first one wrote to
        // the folder.
        store.dispose();

        store = open();
        try {
            // The whole user must compare equal, so every field set on the builder must survive
            // the reopen.
            assertEquals(user, store.localUserOps().fetchUser("u1"));
        } finally {
            store.dispose();
        }
    }

    @Test
    void limitedQueryOnAnEmptyJsonTableGivesAnEmptyList() throws Exception {
        PersistenceService<?> store = open();
        try {
            // Nothing was written, so the trace query must give an empty list rather than fail.
            assertTrue(store.localWorkspaceOps().fetchAllUserQueryExecutionTrace().isEmpty());
        } finally {
            store.dispose();
        }
    }

    private static RelationDefinition.Field field(String name, PersistenceModel.DataType type, boolean primaryKey) {
        return RelationDefinition.Field.builder().name(name).dataType(type).primaryKey(primaryKey).build();
    }

    /** Brings the store's tables in line with a model of the given fields of table "prices". */
    private void resolve(JdbcConnectionPool pool, RelationDefinition.Field... fields) throws Exception {
        RelationDefinition prices = RelationDefinition.builder().name("prices").fields(List.of(fields)).build();
        // The model supplier returns only prices, so each call brings that one table in line with
        // the given fields.
        new H2PersistenceStoreManager(() -> List.of(prices)).resolveState(pool);
    }

    @Test
    void decimalColumnsKeepTheirPrecisionAndScale() throws Exception {
        JdbcConnectionPool pool = JdbcConnectionPool.create(url(), "sa", "");
        try {
            // The same key field is reused in both models, so only the added rate column differs
            // between the two resolves.
            RelationDefinition.Field id = field("id", new PersistenceModel.Chars(8), true);
            resolve(pool, id, field("amount", new PersistenceModel.Decimal(10, 2), false));
            // a later model adds a decimal column to the existing table
            resolve(pool, id, field("amount", new PersistenceModel.Decimal(10, 2), false),
                    field("rate", new PersistenceModel.Decimal(6, 4), false));
            try (Connection con = pool.getConnection();
                    ResultSet rs = con.getMetaData().getColumns(null, "PUBLIC", "PRICES", null)) {
                Set<String> columns = new TreeSet<>();
                while (rs.next()) {
                    // One entry per column as "name size,digits"; for example Decimal(10, 2) on
                    // amount gives "amount 10,2".
                    columns.add(rs.getString("COLUMN_NAME").toLowerCase() + " " + rs.getInt("COLUMN_SIZE") + "," + rs.getInt("DECIMAL_DIGITS"));
                }
                // containsAll because the id column is listed too.
                assertTrue(columns.containsAll(Set.of("amount 10,2", "rate 6,4")), columns.toString());
            }
        } finally {
            pool.dispose();
        }
    }

    @Test
    void keyColumnBecomesAPlainColumn() throws Exception {
        JdbcConnectionPool pool = JdbcConnectionPool.create(url(), "sa", "");
        try {
            resolve(pool, field("code", new PersistenceModel.Chars(8), true), field("name", new PersistenceModel.Chars(32), false));
            // Same columns as before with only code's key flag turned off, so after this resolve
            // the table must report no primary key.
            resolve(pool, field("code", new PersistenceModel.Chars(8), false), field("name", new PersistenceModel.Chars(32), false));
            try (Connection con = pool.getConnection();
                    ResultSet rs = con.getMetaData().getPrimaryKeys(null, "PUBLIC", "PRICES")) {
                assertFalse(rs.next());
            }
        } finally {
            pool.dispose();
        }
    }
}
