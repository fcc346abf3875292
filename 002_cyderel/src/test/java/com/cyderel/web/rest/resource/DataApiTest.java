/*
 * Exercises the server's data REST endpoints end to end, with one admin token and one PostgreSQL
 * datasource created once in datasourceFromTheApi. The tests share token and dsId through static
 * fields. connect opens a fresh connection for a test and checks that its layout lists the public
 * schema, and execute posts SQL to a connection. Each lifecycle test creates what it needs, checks
 * the list, get and update answers, then deletes it and expects 204 or 404 afterward.
 */
package com.cyderel.web.rest.resource;

import static com.cyderel.Api.call;
import static com.cyderel.Api.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderel.Api;
import com.cyderel.entity.QueryExecutionTrace;
import com.cyderel.web.rest.service.WorkspaceService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Datasources, the query workbench, workspace, widgets and REST sources through HTTP, against the
 * PostgreSQL at 127.0.0.1:5432 (user postgres, trust; the build puts its driver in the home).
 */
class DataApiTest {

    private static String token;
    private static String dsId;

    /**
     * Only name and user vary, so the same body serves as the stored datasource, its update and
     * the test endpoint's good and bad cases.
     */
    private static ObjectNode datasource(String name, String user) {
        ObjectNode ds = Api.JSON.createObjectNode().put("name", name)
                .put("connectionString", "jdbc:postgresql://127.0.0.1:5432/postgres")
                .put("system", "POSTGRESQL").put("unrestrictedAccess", true);
        ds.putObject("driverSettings").put("driverVersion", "42.7.4");
        ds.putObject("credential").put("principal", user).put("secret", "x");
        return ds;
    }

    @BeforeAll
    static void datasourceFromTheApi() throws Exception {
        token = Api.login("admin", "cyderel");
        // Api.ok checks the status and returns the parsed JSON, whose id field is kept for every
        // later test.
        dsId = ok(call("POST", "/api/datasource", token, datasource("pg", "postgres"))).get("id").asText();
    }

    private static String connect() throws Exception {
        JsonNode connected = ok(call("POST", "/api/data/connect", token, Map.of("datasourceId", dsId)));
        // The quotes around public make the check match the schema name itself rather than any
        // longer name that contains it.
        assertTrue(connected.get("datasourceLayout").toString().contains("\"public\""));
        return connected.get("connectionId").asText();
    }

    private static JsonNode execute(String connectionId, String sql) throws Exception {
        return ok(call("POST", "/api/data/execute", token, Map.of("connectionId", connectionId, "queryText", sql)));
    }

    @Test
    void datasourceListGetUpdateTestDelete() throws Exception {
        assertTrue(ok(call("GET", "/api/datasource", token, null)).toString().contains(dsId));
        JsonNode got = ok(call("GET", "/api/datasource/" + dsId, token, null));
        // The answer from GET must leave out the stored credential.
        assertFalse(got.has("credential"));

        // An update names its target through datasourceId, while the create answer reports it as
        // id.
        ObjectNode update = datasource("pg2", "postgres").put("datasourceId", dsId);
        assertEquals("pg2", ok(call("PUT", "/api/datasource", token, update)).get("name").asText());
        // Reading the datasource again shows the new name was stored, not only echoed by PUT.
        assertEquals("pg2", ok(call("GET", "/api/datasource/" + dsId, token, null)).get("name").asText());

        // The test endpoint reports success for postgres; for a role that does not exist it
        // reports failure with a message that names the role.
        assertTrue(ok(call("POST", "/api/datasource/test", token, datasource("t", "postgres"))).get("success").asBoolean());
        JsonNode refused = ok(call("POST", "/api/datasource/test", token, datasource("t", "no_such_role")));
        assertFalse(refused.get("success").asBoolean());
        assertTrue(refused.get("message").asText().contains("no_such_role"), refused.toString());

        // A separate datasource is deleted so that dsId stays usable by the other tests.
        String other = ok(call("POST", "/api/datasource", token, datasource("gone", "postgres"))).get("id").asText();
        assertEquals("OPERATION_SUCCESSFUL", ok(call("DELETE", "/api/datasource/" + other, token, null)).get("code").asText());
        // A GET for a deleted datasource answers 204, not 404.
        assertEquals(204, call("GET", "/api/datasource/" + other, token, null).statusCode());
    }

    @Test
    void connectReadLayoutExecuteDisconnectAndHistory() throws Exception {
        String connectionId = connect();
        assertTrue(ok(call("GET", "/api/data/" + connectionId + "/layout?refreshed=true", token, null)).toString().contains("\"public\""));
        Map<String, String> schema = Map.of("connectionId", connectionId, "schema", "public");
        assertTrue(ok(call("POST", "/api/data/tables", token, schema)).isArray());
        assertTrue(ok(call("POST", "/api/data/views", token, schema)).isArray());
        assertEquals("OPERATION_SUCCESSFUL", ok(call("POST", "/api/data/schema", token, schema)).get("code").asText());

        JsonNode result = execute(connectionId, "SELECT n, 'r' || n AS label FROM generate_series(1, 3) AS n");
        // generate_series(1, 3) yields three rows; data index 1 is the second row, whose label is
        // 'r' || 2, that is r2.
        assertEquals(3, result.get("payload").get("rowCount").asInt());
        assertEquals("r2", result.get("payload").get("data").get(1).get("label").asText());

        assertEquals("OPERATION_SUCCESSFUL", ok(call("DELETE", "/api/data/" + connectionId, token, null)).get("code").asText());
        // The connection is already gone, so a second disconnect answers 404.
        assertEquals(404, call("DELETE", "/api/data/" + connectionId, token, null).statusCode());

        // History keeps the executed query after the connection has closed, and each history and
        // search variant finds it.
        assertTrue(ok(call("GET", "/api/workspace/history", token, null)).toString().contains("generate_series(1, 3)"));
        assertTrue(ok(call("GET", "/api/workspace/history/search?keyword=generate_series", token, null)).size() > 0);
        assertTrue(ok(call("GET", "/api/workspace/history/all/search?keyword=generate_series", token, null)).size() > 0);
        assertTrue(ok(call("GET", "/api/workspace/history/all", token, null)).size() > 0);
    }

    @Test
    void cancelStopsARunningQuery() throws Exception {
        String connectionId = connect();
        long start = System.nanoTime();
        // Runs asynchronously because execute blocks until pg_sleep(30) ends or is cancelled.
        CompletableFuture<HttpResponse<String>> running = CompletableFuture.supplyAsync(() -> {
            try {
                return call("POST", "/api/data/execute", token, Map.of("connectionId", connectionId, "queryText", "SELECT pg_sleep(30)"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The pause gives the query time to start on the server before the cancel arrives.
        Thread.sleep(1500);
        assertEquals("OPERATION_SUCCESSFUL", ok(call("POST", "/api/data/" + connectionId + "/cancel", token, null)).get("code").asText());
        // The cancelled request must come back within 10 seconds or get throws; its status is not
        // checked.
        running.get(10, TimeUnit.SECONDS);
        // Well under the 30 seconds the query would sleep, so the cancel must have cut it short.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(20));
    }

    @Test
    void bookmarksCreateListDelete() throws Exception {
        JsonNode bookmark = ok(call("POST", "/api/workspace/bookmark", token,
                Map.of("query", "SELECT 1", "name", "one", "datasource", dsId, "schema", "public")));
        assertTrue(ok(call("GET", "/api/workspace/bookmark", token, null)).toString().contains(bookmark.get("id").asText()));
        // another user's delete does not reach it
        ok(call("POST", "/api/user", token, Map.of("username", "bea", "name", "Bea", "email", "bea@cyderel.test", "secret", "bea-pw-1")));
        // Bea is a separate user, so her delete of admin's bookmark answers 404 and the bookmark
        // remains in admin's list.
        assertEquals(404, call("DELETE", "/api/workspace/bookmark/" + bookmark.get("id").asText(), Api.login("bea", "bea-pw-1"), null).statusCode());
        assertTrue(ok(call("GET", "/api/workspace/bookmark", token, null)).toString().contains(bookmark.get("id").asText()));
        ok(call("DELETE", "/api/workspace/bookmark/" + bookmark.get("id").asText(), token, null));
        assertFalse(ok(call("GET", "/api/workspace/bookmark", token, null)).toString().contains(bookmark.get("id").asText()));
    }

    @Test
    void workspaceCreateSavesTheWholeTrace() throws Exception {
        // The service is called directly from the test JVM, and the history read over HTTP must
        // then show the trace's query text.
        assertTrue(new WorkspaceService().create(new QueryExecutionTrace("trace-53", "admin", "pg", "SELECT 53")));
        JsonNode history = ok(call("GET", "/api/workspace/history", token, null));
        assertTrue(history.toString().contains("\"query\":\"SELECT 53\""), history.toString());
    }

    @Test
    void widgetCreateUpdateDataShareDelete() throws Exception {
        JsonNode widget = ok(call("POST", "/api/widget", token,
                Map.of("datasourceId", dsId, "query", "SELECT 7 AS seven", "name", "w", "state", "{}")));
        // Widgets report their id under widgetId, which both update and the later calls use.
        String id = widget.get("widgetId").asText();
        JsonNode updated = ok(call("PUT", "/api/widget", token,
                Map.of("widgetId", id, "datasourceId", dsId, "query", "SELECT 8 AS eight", "name", "w2", "state", "{}")));
        assertEquals("w2", updated.get("name").asText());
        assertEquals("w2", ok(call("GET", "/api/widget/" + id, token, null)).get("name").asText());

        JsonNode data = ok(call("GET", "/api/widget/" + id + "/data", token, null));
        // Data comes from the updated query, so the row holds eight with value 8.
        assertEquals(8, data.get("payload").get("data").get(0).get("eight").asInt());

        // The share endpoint answers with no token.
        assertEquals("w2", ok(call("GET", "/api/widget/share/" + id, null, null)).get("name").asText());
        assertEquals("OPERATION_SUCCESSFUL", ok(call("DELETE", "/api/widget/" + id, token, null)).get("code").asText());
    }

    @Test
    void restSourceCreateUpdateExecuteDelete() throws Exception {
        Map<String, Object> param = Map.of("name", "n", "type", "INT", "mandatory", true);
        JsonNode created = ok(call("POST", "/api/restsource", token, Map.of("datasourceId", dsId, "name", "rs",
                "query", "SELECT ${n} AS v", "params", List.of(param))));
        String id = created.get("id").asText();
        assertEquals(dsId, created.get("datasource").get("id").asText());
        // values binds n to 21, which replaces ${n} in the query.
        Map<String, Object> run = Map.of("restSourceId", id, "values", Map.of("n", 21));
        assertEquals(21, ok(call("POST", "/api/restsource/execute", token, run)).get(0).get("v").asInt());

        // The parameter becomes optional with default 5, so a call may now leave it out.
        Map<String, Object> optional = Map.of("name", "n", "type", "INT", "mandatory", false, "defaultValue", 5);
        JsonNode updated = ok(call("PUT", "/api/restsource", token, Map.of("restSourceId", id, "datasourceId", dsId,
                "query", "SELECT ${n} * 2 AS v", "params", List.of(optional))));
        assertEquals(id, updated.get("id").asText());
        assertTrue(ok(call("GET", "/api/restsource", token, null)).toString().contains("${n} * 2"));

        // The updated query doubles n: 21 times 2 gives 42, and with no values the default 5 gives
        // 10 below.
        assertEquals(42, ok(call("POST", "/api/restsource/execute", token, run)).get(0).get("v").asInt());
        assertEquals(10, ok(call("POST", "/api/restsource/execute", token, Map.of("restSourceId", id, "values", Map.of()))).get(0).get("v").asInt());

        assertEquals("OPERATION_SUCCESSFUL", ok(call("DELETE", "/api/restsource/" + id, token, null)).get("code").asText());
        // As with datasources, a GET after delete answers 204.
        assertEquals(204, call("GET", "/api/restsource/" + id, token, null).statusCode());
    }
}
