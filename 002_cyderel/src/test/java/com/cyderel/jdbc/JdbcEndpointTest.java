/*
 * Runs end to end against the test server and the PostgreSQL database. Setup builds a fixture
 * table directly through the PostgreSQL driver jar, then uses the REST API to register two
 * datasources, one with unrestricted access and one without, and to add a plain user; the static
 * ids open and restricted are shared by every test. connect() goes through Avatica's remote driver
 * to /api/jdbc, with the datasource id as a connection property and the password sent by HTTP
 * Basic. The tests check admin metadata, rows and errors, refusal of missing or wrong credentials,
 * and that the restricted user gets on the JDBC path the same refusal message and the same masked
 * rows as on the REST data path.
 */
package com.cyderel.jdbc;

import static com.cyderel.Api.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderel.Api;
import com.cyderel.TestServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The JDBC endpoint through Avatica's remote JDBC driver (org.apache.calcite.avatica.remote.Driver,
 * in the avatica-core that calcite-core brings) and plain java.sql, against the PostgreSQL at
 * 127.0.0.1:5432 (user postgres, trust) with a table the test makes there.
 */
class JdbcEndpointTest {

    /**
     * Setup drops and recreates this table, so every run starts from the same two rows.
     */
    private static final String TABLE = "jdbc_endpoint_fixture";
    private static String open;
    private static String restricted;

    private static String datasource(String token, String name, boolean unrestricted) throws Exception {
        // unrestricted sets unrestrictedAccess, the only field that differs between the two
        // datasources besides the name.
        Map<String, Object> ds = Map.of("name", name, "connectionString", "jdbc:postgresql://127.0.0.1:5432/postgres",
                "system", "POSTGRESQL", "unrestrictedAccess", unrestricted, "driverSettings", Map.of("driverVersion", "42.7.4"),
                "credential", Map.of("principal", "postgres", "secret", "x"));
        HttpResponse<String> created = call("POST", "/api/datasource", token, ds);
        // The response body serves as the failure message, so a refused create shows the server's
        // reason.
        assertEquals(200, created.statusCode(), created.body());
        return Api.json(created).get("id").asText();
    }

    @BeforeAll
    static void tableDatasourcesAndUser() throws Exception {
        // the table straight through the PostgreSQL driver the build copied for the server
        URL jar = Paths.get("target/test-drivers/postgresql/42.7.4/postgresql-42.7.4.jar").toUri().toURL();
        // The driver is loaded from the jar by its own class loader and called directly instead of
        // through DriverManager.
        Driver pg = (Driver) new URLClassLoader(new URL[] {jar}).loadClass("org.postgresql.Driver")
                .getDeclaredConstructor().newInstance();
        Properties user = new Properties();
        user.setProperty("user", "postgres");
        try (Connection c = pg.connect("jdbc:postgresql://127.0.0.1:5432/postgres", user);
                Statement s = c.createStatement()) {
            // Dropping first makes setup repeatable when the table is left over from an earlier
            // run.
            s.execute("DROP TABLE IF EXISTS public." + TABLE);
            s.execute("CREATE TABLE public." + TABLE + " (id int, label varchar(10), seen timestamp)");
            // The second row has a NULL timestamp, so the null read in the admin test has
            // something to check.
            s.execute("INSERT INTO public." + TABLE + " VALUES (1, 'one', '2024-05-06 07:08:09'), (2, 'two', NULL)");
        }
        // One admin token creates both datasources and the user.
        String admin = Api.login("admin", "cyderel");
        open = datasource(admin, "jdbc-open", true);
        restricted = datasource(admin, "jdbc-restricted", false);
        assertEquals(200, call("POST", "/api/user", admin, Map.of("username", "jdbcdev", "name", "Jdbc Dev",
                "email", "jdbcdev@cyderel.test", "secret", "jdbcdev-pw")).statusCode());
    }

    /** The driver sends the connection properties given here (not those in the URL) to the server. */
    private static Connection connect(String user, String password, String datasourceId) throws Exception {
        Properties properties = new Properties();
        // The datasource id travels as a property, which is how the server knows which datasource
        // the JDBC session targets.
        properties.setProperty("datasource", datasourceId);
        return DriverManager.getConnection("jdbc:avatica:remote:url=" + TestServer.baseUrl()
                + "/api/jdbc;serialization=JSON;authentication=BASIC;avatica_user=" + user
                + ";avatica_password=" + password, properties);
    }

    @Test
    void adminListsTablesAndReadsRows() throws Exception {
        try (Connection c = connect("admin", "cyderel", open)) {
            List<String> tables = new ArrayList<>();
            // The name pattern limits the listing to the fixture table, so exactly one entry is
            // expected.
            try (ResultSet rs = c.getMetaData().getTables(null, "public", "jdbc_endpoint%", null)) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_SCHEM") + "." + rs.getString("TABLE_NAME"));
                }
            }
            assertEquals(List.of("public." + TABLE), tables);
            // The column pattern "lab%" matches only label, so the first row must be it.
            try (ResultSet rs = c.getMetaData().getColumns(null, "public", TABLE, "lab%")) {
                assertTrue(rs.next());
                assertEquals("label", rs.getString("COLUMN_NAME"));
            }

            try (Statement s = c.createStatement();
                    ResultSet rs = s.executeQuery("SELECT id, label, seen FROM public." + TABLE + " ORDER BY id")) {
                // The label is read from the result metadata before any row is fetched.
                assertEquals("label", rs.getMetaData().getColumnLabel(2));
                assertTrue(rs.next());
                assertEquals(1, rs.getInt("id"));
                assertEquals("one", rs.getString("label"));
                // The timestamp read back as a local date-time must match the inserted literal, so
                // no time zone shift happens on the way through the server.
                assertEquals("2024-05-06T07:08:09", rs.getTimestamp("seen").toLocalDateTime().toString());
                assertTrue(rs.next());
                assertEquals("two", rs.getString(2));
                // A NULL in the database must arrive as null, not as a default timestamp.
                assertEquals(null, rs.getTimestamp(3));
                assertFalse(rs.next());
            }
            // A query naming an unknown column must fail as an SQLException whose message still
            // names that column.
            SQLException failed = assertThrows(SQLException.class,
                    () -> c.createStatement().executeQuery("SELECT nope FROM public." + TABLE));
            assertTrue(failed.getMessage().contains("nope"), failed.getMessage());
        }
    }

    @Test
    void noOrWrongCredentialsAreRefused() throws Exception {
        // A raw POST without a token must get 401 with a Basic challenge and an error body in the
        // Avatica JSON shape.
        HttpResponse<String> anonymous = call("POST", "/api/jdbc", null, Map.of("request", "openConnection", "connectionId", "x"));
        assertEquals(401, anonymous.statusCode());
        assertTrue(anonymous.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
        assertTrue(anonymous.body().contains("\"response\":\"error\""), anonymous.body());

        // Any exception type is accepted from the driver; String.valueOf keeps a null message from
        // failing the check itself.
        Exception refused = assertThrows(Exception.class, () -> connect("admin", "wrong", open).close());
        assertTrue(String.valueOf(refused.getMessage()).contains("401"), refused.toString());
    }

    private static HttpResponse<String> restExecute(String token, String sql) throws Exception {
        // Each call opens a new REST connection to the restricted datasource before running the
        // SQL, and that connection is left open.
        HttpResponse<String> connected = call("POST", "/api/data/connect", token, Map.of("datasourceId", restricted));
        String connectionId = Api.json(connected).get("connectionId").asText();
        return call("POST", "/api/data/execute", token, Map.of("connectionId", connectionId, "queryText", sql));
    }

    @Test
    void restrictedUserIsRefusedThenMaskedAsOnTheRestPath() throws Exception {
        // A fixed order lets the REST rows and the JDBC rows be compared one by one.
        String sql = "SELECT id, label FROM public." + TABLE + " ORDER BY label";
        String token = Api.login("jdbcdev", "jdbcdev-pw");
        HttpResponse<String> denied = restExecute(token, sql);
        // No policy exists yet, so the REST path must refuse with 403.
        assertEquals(403, denied.statusCode(), denied.body());
        try (Connection c = connect("jdbcdev", "jdbcdev-pw", restricted)) {
            SQLException refused = assertThrows(SQLException.class, () -> c.createStatement().executeQuery(sql));
            // The JDBC refusal must carry the same message text that the REST 403 gave.
            assertTrue(refused.getMessage().contains(Api.json(denied).get("message").asText()), refused.getMessage());
        }

        String admin = Api.login("admin", "cyderel");
        List<Map<String, String>> users = List.of(Map.of("id", "jdbcdev", "name", "Jdbc Dev"));
        // The access policy grants the whole fixture table, with no excluded columns and no row
        // predicates.
        assertEquals(200, call("POST", "/api/accesspolicy", admin, Map.of("name", "jdbc-fixture", "datasourceId", restricted,
                "schema", "public", "type", "FIXED", "users", users, "permissions",
                List.of(Map.of("dataset", TABLE, "columnExclusion", List.of(), "rowPredicates", List.of())))).statusCode());
        // FULL masking on both selected columns; unmaskedChars is sent as -1.
        assertEquals(200, call("POST", "/api/redactionpolicy", admin, Map.of("name", "jdbc-mask", "datasourceId", restricted,
                "users", users, "permissions", List.of(Map.of("schema", "public", "dataset", TABLE, "columns", List.of("id", "label"),
                        "scheme", Map.of("type", "FULL", "unmaskedChars", -1))))).statusCode());
        JsonNode masked = Api.json(restExecute(token, sql)).get("payload").get("data");
        // The first label must differ from its stored value, which shows the masking took effect.
        assertNotEquals("one", masked.get(0).get("label").asText());
        try (Connection c = connect("jdbcdev", "jdbcdev-pw", restricted);
                ResultSet rs = c.createStatement().executeQuery(sql)) {
            // Row by row the JDBC values must equal the masked REST values, and no extra JDBC row
            // may follow.
            for (JsonNode row : masked) {
                assertTrue(rs.next());
                assertEquals(row.get("id").asText(), rs.getString("id"));
                assertEquals(row.get("label").asText(), rs.getString("label"));
            }
            assertFalse(rs.next());
        }
    }
}
