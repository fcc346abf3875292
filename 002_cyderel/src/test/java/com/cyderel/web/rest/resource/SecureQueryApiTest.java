/*
 * Integration tests that send SQL through the data API over HTTP and check how access, row-level
 * and redaction policies shape what a non-admin user sees, with each Db entry as one test case. A
 * one-time setup runs before any test. For each product it creates tables with a random suffix
 * over direct JDBC, registers a restricted and an unrestricted datasource, and attaches an access
 * policy and a redaction policy to the restricted one. It then opens one connection for the user
 * and one for the admin, and keeps the generated names and ids on the Db constants for the tests
 * to read. Tests go through execute and either unwrap the payload rows or assert a 403 refusal,
 * and a teardown drops the tables over JDBC.
 */
package com.cyderel.web.rest.resource;

import static com.cyderel.Api.call;
import static com.cyderel.Api.json;
import static com.cyderel.Api.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.cyderel.Api;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Access, row-level and redaction policies on restricted datasources, through HTTP as user sqa, on
 * this machine's PostgreSQL (127.0.0.1:5432, postgres, trust; database test) and MariaDB
 * (127.0.0.1:3306, root, no password; database test); the MYSQL product talks to the same MariaDB
 * with MySQL's driver. Each product gets its own tables, dropped at the end.
 */
class SecureQueryApiTest {

    /**
     * Each constant holds JDBC coordinates that stay fixed and per-run fields that the setup fills
     * in, so every test relies on that setup having run first; schema qualifies table names in
     * queries and policies.
     */
    enum Db {
        POSTGRESQL("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "public", "org.postgresql.Driver", "postgresql/42.7.4"),
        /**
         * allowMultiQueries=true lets one JDBC execute carry several statements, which the
         * DESCRIBE script test depends on.
         */
        MARIADB("jdbc:mariadb://127.0.0.1:3306/test?allowMultiQueries=true", "root", "test", "org.mariadb.jdbc.Driver", "mariadb/3.5.1"),
        /**
         * Reaches the same server and database as MARIADB, so the product name and random suffix
         * in each table name keep the two products' tables apart.
         */
        MYSQL("jdbc:mysql://127.0.0.1:3306/test", "root", "test", "com.mysql.cj.jdbc.Driver", "mysql/9.1.0");

        /**
         * driverFolder is both the subfolder under target/test-drivers and, through its part after
         * the slash, the driverVersion sent when a datasource is registered.
         */
        final String url, user, schema, driverClass, driverFolder;
        /**
         * Filled in by the setup; they stay null for a product whose setup never reached it, and
         * dropTables tests table for that.
         */
        String table, other, phones, pins, userConnection, adminConnection, restrictedId;

        Db(String url, String user, String schema, String driverClass, String driverFolder) {
            this.url = url;
            this.user = user;
            this.schema = schema;
            this.driverClass = driverClass;
            this.driverFolder = driverFolder;
        }
    }

    /**
     * One class loader per product, built on first use and reused, so the drivers come from the
     * build's driver folders rather than the test classpath.
     */
    private static final Map<Db, URLClassLoader> DRIVERS = new EnumMap<>(Db.class);
    /**
     * Tokens of the admin and of the sqa user, set by the setup and shared by all tests.
     */
    private static String admin;
    private static String userA;

    /** Runs statements over JDBC with the driver the build put in target/test-drivers. */
    private static void sql(Db db, String... statements) throws Exception {
        URLClassLoader loader = DRIVERS.get(db);
        // On the first call for a product, every file in its driver folder becomes a jar URL of a
        // new loader.
        if (loader == null) {
            List<URL> jars = new ArrayList<>();
            for (File jar : new File("target/test-drivers/" + db.driverFolder).listFiles()) {
                jars.add(jar.toURI().toURL());
            }
            // The assignment inside put both caches the loader and hands it to the next line.
            DRIVERS.put(db, loader = new URLClassLoader(jars.toArray(new URL[0])));
        }
        // Calling connect on a driver instance built from the isolated loader avoids
        // DriverManager, which only hands out drivers visible to the caller's class loader.
        Driver driver = (Driver) Class.forName(db.driverClass, true, loader).getDeclaredConstructor().newInstance();
        Properties props = new Properties();
        props.put("user", db.user);
        // An empty password matches the trust and no-password setups described above.
        props.put("password", "");
        // Statements run in order on one Statement; the first that fails throws, the rest are
        // skipped, and try-with-resources closes both.
        try (Connection c = driver.connect(db.url, props); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /**
     * Registers a datasource as admin and returns its id; the name joins product and flag, so
     * POSTGRESQL with false gives POSTGRESQLfalse and the two datasources of one product differ.
     */
    private static String datasource(Db db, boolean unrestricted) throws Exception {
        Map<String, Object> ds = Map.of("name", db.name() + unrestricted, "connectionString", db.url, "system", db.name(),
                "unrestrictedAccess", unrestricted, "driverSettings", Map.of("driverVersion", db.driverFolder.split("/")[1]),
                "credential", Map.of("principal", db.user, "secret", ""));
        return ok(call("POST", "/api/datasource", admin, ds)).get("id").asText();
    }

    /**
     * The returned connection id is tied to this token's user, so later execute calls pair it with
     * the same token.
     */
    private static String connect(String token, String dsId) throws Exception {
        return ok(call("POST", "/api/data/connect", token, Map.of("datasourceId", dsId))).get("connectionId").asText();
    }

    /**
     * Builds one redaction permission for a single column; FULL is always paired with -1 here,
     * while START and TRAIL take the number of characters left visible.
     */
    private static Map<String, Object> redaction(Db db, String dataset, String column, String type, int unmaskedChars) {
        return Map.of("schema", db.schema, "dataset", dataset, "columns", List.of(column),
                "scheme", Map.of("type", type, "unmaskedChars", unmaskedChars));
    }

    @BeforeAll
    static void tablesDatasourcesAndPolicies() throws Exception {
        // The sqa user must exist before it can log in, and both tokens exist before any policy
        // names its users.
        admin = Api.login("admin", "cyderel");
        ok(call("POST", "/api/user", admin, Map.of("username", "sqa", "name", "SQA", "email", "sqa@cyderel.test", "secret", "sqa-pw")));
        userA = Api.login("sqa", "sqa-pw");
        List<Map<String, String>> users = List.of(Map.of("id", "sqa", "name", "SQA"));
        for (Db db : Db.values()) {
            // Eight characters of a UUID keep table names apart across runs, giving names like
            // sq_mariadb_ followed by those eight characters.
            String suffix = UUID.randomUUID().toString().substring(0, 8);
            db.table = "sq_" + db.name().toLowerCase() + "_" + suffix;
            db.other = "sq_other_" + db.name().toLowerCase() + "_" + suffix;
            db.phones = "sq_phones_" + db.name().toLowerCase() + "_" + suffix;
            db.pins = "sq_pins_" + db.name().toLowerCase() + "_" + suffix;
            // Rows 1 and 3 are in EU and row 2 in US, so the EU predicate leaves ids 1 and 3; the
            // other table gets no grant.
            sql(db, "CREATE TABLE " + db.table + " (id INT, name VARCHAR(20), region VARCHAR(5), card VARCHAR(20),"
                    + " email VARCHAR(40), ssn VARCHAR(11), secret VARCHAR(10))",
                    "INSERT INTO " + db.table + " VALUES (1, 'ann', 'EU', '4111222233334444', 'ann@x.test', '123-45-6789', 's1'),"
                    + " (2, 'bob', 'US', '5500111122223333', 'bob@x.test', '987-65-4321', 's2'),"
                    + " (3, 'cyd', 'EU', '3400555566667777', 'cyd@x.test', '555-12-3456', 's3')",
                    "CREATE TABLE " + db.other + " (id INT)",
                    "CREATE TABLE " + db.phones + " (id INT, phone VARCHAR(20), email VARCHAR(40))",
                    "INSERT INTO " + db.phones + " VALUES (1, '555-0100', 'desk@x.test')",
                    "CREATE TABLE " + db.pins + " (id INT, pin VARCHAR(6))", "INSERT INTO " + db.pins + " VALUES (1, '1234')");
            // The restricted datasource must exist first, because both policies refer to its id.
            db.restrictedId = datasource(db, false);
            // The main table is granted with secret excluded and only EU rows, phones and pins are
            // granted whole, and other is left out, which is why queries on it are refused.
            ok(call("POST", "/api/accesspolicy", admin, Map.of("name", "a-" + db, "datasourceId", db.restrictedId,
                    "schema", db.schema, "type", "FIXED", "users", users, "permissions", List.of(Map.of("dataset", db.table,
                            "columnExclusion", List.of("secret"), "rowPredicates", List.of("region = 'EU'")),
                            Map.of("dataset", db.phones, "columnExclusion", List.of()), Map.of("dataset", db.pins, "columnExclusion", List.of())))));
            // Masks email fully, card with START keeping 4, ssn with TRAIL keeping 3, and phone
            // and pin fully; phones.email has no entry, so it stays readable.
            ok(call("POST", "/api/redactionpolicy", admin, Map.of("name", "r-" + db, "datasourceId", db.restrictedId,
                    "users", users, "permissions", List.of(redaction(db, db.table, "email", "FULL", -1),
                            redaction(db, db.table, "card", "START", 4), redaction(db, db.table, "ssn", "TRAIL", 3),
                            redaction(db, db.phones, "phone", "FULL", -1), redaction(db, db.pins, "pin", "FULL", -1)))));
            db.userConnection = connect(userA, db.restrictedId);
            // The admin works on a second, unrestricted datasource whose id is only used here.
            db.adminConnection = connect(admin, datasource(db, true));
        }
    }

    @AfterAll
    static void dropTables() throws Exception {
        for (Db db : Db.values()) {
            // Products whose setup never assigned a table are skipped, and IF EXISTS covers tables
            // a partial setup did not create.
            if (db.table != null) {
                sql(db, "DROP TABLE IF EXISTS " + db.table, "DROP TABLE IF EXISTS " + db.other,
                        "DROP TABLE IF EXISTS " + db.phones, "DROP TABLE IF EXISTS " + db.pins);
            }
        }
    }

    private static HttpResponse<String> execute(String token, String connectionId, String sql) throws Exception {
        // Returns the raw response without checking its status, so callers can assert refusals as
        // well as successes.
        return call("POST", "/api/data/execute", token, Map.of("connectionId", connectionId, "queryText", sql));
    }

    /** User A's rows of "SELECT <columns> FROM <table> ORDER BY id" on the restricted datasource. */
    private static JsonNode rowsOfA(Db db, String columns) throws Exception {
        return dataOfA(db, "SELECT " + columns + " FROM " + db.schema + "." + db.table + " ORDER BY id");
    }

    /** User A's rows of sql on the restricted datasource. */
    private static JsonNode dataOfA(Db db, String sql) throws Exception {
        // ok unwraps a successful reply; data is an array of row objects keyed by column label.
        return ok(execute(userA, db.userConnection, sql)).get("payload").get("data");
    }

    private static void deniedToA(Db db, String sql) throws Exception {
        HttpResponse<String> refused = execute(userA, db.userConnection, sql);
        // The body is passed as the failure message so a wrong status shows the server's reply;
        // the refusal must also carry OPERATION_DENIED.
        assertEquals(403, refused.statusCode(), refused.body());
        assertEquals("OPERATION_DENIED", json(refused).get("code").asText());
    }

    @ParameterizedTest
    @EnumSource(Db.class)
    void rowPredicateKeepsTheGrantedRowsAndTheUnrestrictedSideSeesAll(Db db) throws Exception {
        // The EU predicate leaves ids 1 and 3 and ORDER BY fixes their order, so the JSON can be
        // compared as a string.
        assertEquals("[{\"id\":1,\"name\":\"ann\"},{\"id\":3,\"name\":\"cyd\"}]", rowsOfA(db, "id, name").toString());
        // Through the unrestricted datasource the admin reads secret and all three rows, which
        // shows the rows were there and only the policy hid them.
        String all = "SELECT id, secret FROM " + db.schema + "." + db.table + " ORDER BY id";
        assertEquals("[{\"id\":1,\"secret\":\"s1\"},{\"id\":2,\"secret\":\"s2\"},{\"id\":3,\"secret\":\"s3\"}]",
                ok(execute(admin, db.adminConnection, all)).get("payload").get("data").toString());
    }

    @ParameterizedTest
    @EnumSource(Db.class)
    void tableNotGrantedIsDenied(Db db) throws Exception {
        deniedToA(db, "SELECT id FROM " + db.schema + "." + db.other);
    }

    @ParameterizedTest
    @EnumSource(Db.class)
    void columnNotGrantedIsDenied(Db db) throws Exception {
        // Asking for the excluded secret column refuses the whole query rather than dropping that
        // column.
        deniedToA(db, "SELECT id, secret FROM " + db.schema + "." + db.table);
    }

    @ParameterizedTest
    @EnumSource(Db.class)
    void fullRedactionMasksTheWholeValue(Db db) throws Exception {
        // FULL gives five asterisks whatever the length: the ten-character first address comes
        // back as *****.
        assertEquals("*****", rowsOfA(db, "id, email").get(0).get("email").asText());
    }

    @ParameterizedTest
    @EnumSource(Db.class)
    void startRedactionLeavesTheLastCharacters(Db db) throws Exception {
        // The first card has 16 characters; START with 4 masks the first 12 and leaves the last
        // four visible.
        assertEquals("************4444", rowsOfA(db, "card").get(0).get("card").asText());
    }

    @ParameterizedTest
    @EnumSource(Db.class)
    void trailRedactionLeavesTheFirstCharacters(Db db) throws Exception {
        // The ssn has 11 characters; TRAIL with 3 keeps 123 and masks the remaining 8.
        assertEquals("123********", rowsOfA(db, "name, ssn").get(0).get("ssn").asText());
    }

    @ParameterizedTest
    @EnumSource(Db.class)
    void countHonoursTheRowPredicate(Db db) throws Exception {
        String from = " FROM " + db.schema + "." + db.table;
        // Only the two EU rows count; the unaliased count column is read as the row's first
        // element because its label differs between products.
        assertEquals(2, ok(execute(userA, db.userConnection, "SELECT count(*)" + from)).get("payload").get("data")
                .get(0).elements().next().asInt());
        assertEquals(2, ok(execute(userA, db.userConnection, "SELECT count(*) AS n" + from)).get("payload").get("data")
                .get(0).get("n").asInt());
    }

    /** A widget's data comes from the requester's own context, not from another user's on the datasource. */
    @Test
    void widgetDataIsTheRequestersView() throws Exception {
        // Runs on PostgreSQL alone; the user saves a widget whose query is read back as 2 rows,
        // because it runs under the user's row predicate.
        Db db = Db.POSTGRESQL;
        String widget = ok(call("POST", "/api/widget", userA, Map.of("datasourceId", db.restrictedId, "name", "w", "state", "{}",
                "query", "SELECT id FROM " + db.schema + "." + db.table))).get("widgetId").asText();
        assertEquals(2, ok(call("GET", "/api/widget/" + widget + "/data", userA, null)).get("payload").get("rowCount").asInt());
        // The admin asking for the same widget's data is refused with 403 instead of getting the
        // rows through another user's context.
        HttpResponse<String> adminView = call("GET", "/api/widget/" + widget + "/data", admin, null);
        assertEquals(403, adminView.statusCode(), adminView.body());
    }

    /** A literal and a CASE keep their alias, as a function does. */
    @ParameterizedTest
    @EnumSource(Db.class)
    void aliasedLiteralAndCaseAreAccepted(Db db) throws Exception {
        // The literal and the CASE are not table columns, yet they keep their aliases; both EU
        // rows give tag x and eu 1.
        assertEquals("[{\"tag\":\"x\",\"eu\":1},{\"tag\":\"x\",\"eu\":1}]",
                rowsOfA(db, "'x' AS tag, CASE WHEN region = 'EU' THEN 1 ELSE 0 END AS eu").toString());
    }

    /** A star, a qualified star and unqualified columns over a join reach the policies of each joined table. */
    @ParameterizedTest
    @EnumSource(Db.class)
    void joinedTablesKeepTheirRedaction(Db db) throws Exception {
        // Row 1 exists in both phones and pins, so the join yields exactly one row.
        String join = " FROM " + db.schema + "." + db.phones + " p JOIN " + db.schema + "." + db.pins + " n ON p.id = n.id";
        JsonNode all = dataOfA(db, "SELECT *" + join).get(0);
        assertEquals("*****", all.get("phone").asText());
        assertEquals("*****", all.get("pin").asText());
        // p.* expands to the phones columns only, with phone masked and email readable since
        // phones.email has no redaction.
        assertEquals("[{\"id\":1,\"phone\":\"*****\",\"email\":\"desk@x.test\"}]", dataOfA(db, "SELECT p.*" + join).toString());
        assertEquals("[{\"id\":1,\"pin\":\"*****\"}]", dataOfA(db, "SELECT n.*" + join).toString());
        // Unqualified names still resolve to their own tables, so each keeps its own mask.
        assertEquals("[{\"phone\":\"*****\",\"pin\":\"*****\"}]", dataOfA(db, "SELECT phone, pin" + join).toString());
    }

    /** A redacted column stays masked beside a same-named column of another joined table. */
    @ParameterizedTest
    @EnumSource(Db.class)
    void sameNamedColumnOfAnotherTableLeavesTheRedactedOneMasked(Db db) throws Exception {
        // Row 1 of the main table is in EU, so the join survives the row predicate and both email
        // columns are present.
        String sql = "SELECT p.email, t.email FROM " + db.schema + "." + db.phones + " p JOIN " + db.schema + "." + db.table
                + " t ON p.id = t.id";
        // both columns are labelled email, and the JSON reader keeps the later one: t.email
        assertEquals("*****", dataOfA(db, sql).get(0).get("email").asText());
    }

    /** A DESCRIBE alone answers; ahead of another statement the script is refused and nothing of it runs. */
    @Test
    void describeRunsAloneButNotAheadOfAnotherStatement() throws Exception {
        Db db = Db.MARIADB; // its URL allows several statements in one call
        String table = db.schema + "." + db.table;
        // DESCRIBE lists one row per column, and the first is id.
        assertEquals("id", dataOfA(db, "DESCRIBE " + table).get(0).get("Field").asText());
        HttpResponse<String> script = execute(userA, db.userConnection, "DESCRIBE " + table + "; UPDATE " + table + " SET name = 'gone'");
        // Any status other than 200 counts as a refusal here, since only the outcome matters.
        assertNotEquals(200, script.statusCode(), script.body());
        // The names still read as before, which shows the UPDATE in the script never ran.
        assertEquals("[{\"id\":1,\"name\":\"ann\"},{\"id\":3,\"name\":\"cyd\"}]", rowsOfA(db, "id, name").toString());
    }
}
