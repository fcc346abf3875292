/*
 * Runs the create, list, update, get and delete cycle for four admin resources through one helper,
 * lifecycle, then checks what each update answer holds. Every call uses the admin token and the
 * datasource created in @BeforeAll, which has unrestricted access off and is only referenced by
 * id. The signal tests also check that an invalid create or update is refused with 400 and its
 * reason codes, while the stored signal stays unchanged.
 */
package com.cyderel.web.rest.resource;

import static com.cyderel.Api.call;
import static com.cyderel.Api.json;
import static com.cyderel.Api.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderel.Api;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Access policies, redaction policies, data classifications and signals through HTTP, as admin,
 * on a stored datasource (none of these jobs connects to it).
 */
class PolicySignalApiTest {

    private static String token;
    private static String dsId;
    /**
     * Assigns each policy to the admin user.
     */
    private static final List<Map<String, String>> ADMIN = List.of(Map.of("id", "admin", "name", "admin"));

    /** Creates, lists, updates and deletes at /api/{path}; returns the updated answer. */
    private static JsonNode lifecycle(String path, Map<String, Object> create, String idField,
            Map<String, Object> update) throws Exception {
        // The created id is taken from the POST answer and used for every later call in the cycle.
        String id = ok(call("POST", "/api/" + path, token, create)).get("id").asText();
        assertTrue(ok(call("GET", "/api/" + path, token, null)).toString().contains(id));
        // update must be mutable because the id is put into it; callers pass HashMaps, and a
        // Map.of would throw UnsupportedOperationException here.
        update.put(idField, id);
        JsonNode updated = ok(call("PUT", "/api/" + path, token, update));
        // The GET answer must match the PUT answer exactly, so the update answer reflects what was
        // stored.
        assertEquals(updated.toString(), ok(call("GET", "/api/" + path + "/" + id, token, null)).toString());
        assertEquals("OPERATION_SUCCESSFUL", ok(call("DELETE", "/api/" + path + "/" + id, token, null)).get("code").asText());
        // After the delete the list must no longer mention the id.
        assertFalse(ok(call("GET", "/api/" + path, token, null)).toString().contains(id));
        return updated;
    }

    @BeforeAll
    static void datasource() throws Exception {
        token = Api.login("admin", "cyderel");
        Map<String, Object> ds = Map.of("name", "policy-ds", "connectionString", "jdbc:postgresql://127.0.0.1:5432/postgres",
                "system", "POSTGRESQL", "unrestrictedAccess", false, "driverSettings", Map.of("driverVersion", "42.7.4"),
                "credential", Map.of("principal", "postgres", "secret", "x"));
        dsId = ok(call("POST", "/api/datasource", token, ds)).get("id").asText();
    }

    @Test
    void accessPolicyCreateListUpdateDelete() throws Exception {
        // A table permission with an excluded column and a row predicate, later replaced by a
        // pattern dataset that keeps only two columns.
        Map<String, Object> table = Map.of("dataset", "orders", "columnExclusion", List.of("ssn"), "rowPredicates", List.of("region = 'EU'"));
        Map<String, Object> columns = Map.of("dataset", "cust.*", "onlyTheseColumns", List.of("id", "name"));
        // The update leaves out datasourceId and schema, yet the answer still names dsId, so an
        // update keeps the datasource it does not mention.
        JsonNode updated = lifecycle("accesspolicy",
                new HashMap<>(Map.of("name", "p1", "datasourceId", dsId, "schema", "public", "type", "FIXED",
                        "permissions", List.of(table), "users", ADMIN)), "id",
                new HashMap<>(Map.of("name", "p2", "type", "REGEX", "permissions", List.of(columns), "users", ADMIN)));
        assertEquals("p2", updated.get("name").asText());
        assertEquals(dsId, updated.get("datasource").get("id").asText());
        // The updated permission keeps id and name, hence 2.
        assertEquals(2, updated.get("permissions").get(0).get("onlyTheseColumns").size());
    }

    @Test
    void redactionPolicyCreateListUpdateDelete() throws Exception {
        // Two permissions on the same table and different columns with different schemes; the
        // update swaps the TRAIL scheme for the FULL one.
        Map<String, Object> trail = Map.of("schema", "public", "dataset", "customers", "columns", List.of("ssn"),
                "scheme", Map.of("type", "TRAIL", "unmaskedChars", 4));
        Map<String, Object> full = Map.of("schema", "public", "dataset", "customers", "columns", List.of("email"),
                "scheme", Map.of("type", "FULL", "unmaskedChars", -1));
        JsonNode updated = lifecycle("redactionpolicy",
                new HashMap<>(Map.of("name", "r1", "datasourceId", dsId, "permissions", List.of(trail), "users", ADMIN)), "id",
                new HashMap<>(Map.of("name", "r2", "permissions", List.of(full), "users", ADMIN)));
        assertEquals("FULL", updated.get("permissions").get(0).get("scheme").get("type").asText());
    }

    @Test
    void classificationCreateListUpdateDelete() throws Exception {
        // Classification points take two shapes: a table with named columns, and a plain list of
        // tables.
        List<Object> points = List.of(Map.of("table", "customers", "columnNames", List.of("ssn")),
                Map.of("tableNames", List.of("payments")));
        JsonNode updated = lifecycle("classification",
                new HashMap<>(Map.of("datasourceId", dsId, "schema", "public", "sensitivity", "CONFIDENTIAL", "classification", points)), "id",
                new HashMap<>(Map.of("datasourceId", dsId, "schema", "public", "sensitivity", "HIGHLY_CONFIDENTIAL", "classification", points)));
        assertEquals("HIGHLY_CONFIDENTIAL", updated.get("sensitivity").asText());
        // The second point keeps its single table, payments.
        assertEquals("[\"payments\"]", updated.get("classification").get(1).get("tableNames").toString());
    }

    /**
     * Returns a HashMap so callers can remove and put keys.
     */
    private static Map<String, Object> signal(String name, String to) {
        return new HashMap<>(Map.of("name", name, "datasourceId", dsId, "credential", Map.of("principal", "postgres", "secret", "x"),
                "fetch", Map.of("command", "SELECT count(*) FROM orders"), "dispatchFrequency", "DAILY",
                "emailActions", List.of(Map.of("from", "signals@acme.example", "to", to, "subject", "orders", "body", "see attached", "attachOutput", true))));
    }

    @Test
    void signalCreateListUpdateDelete() throws Exception {
        Map<String, Object> update = signal("s2", "ops@acme.example");
        // Signal updates are sent without datasourceId and credential.
        update.remove("datasourceId");
        update.remove("credential");
        JsonNode updated = lifecycle("signal", signal("s1", "dba@acme.example"), "signalId", update);
        // The answer lists actions under actions, though the request sent emailActions; each gets
        // type EMAIL and a stored id.
        JsonNode action = updated.get("actions").get(0);
        assertEquals("ops@acme.example", action.get("to").asText());
        assertEquals("EMAIL", action.get("type").asText());
        assertFalse(action.get("id").isNull());
    }

    @Test
    void signalWithoutActionsOrCommandIsRefusedWithTheReasonsAndTheStoredSignalStays() throws Exception {
        Map<String, Object> bad = signal("s3", "dba@acme.example");
        // An empty action list and a blank command trigger both reasons at once.
        bad.put("emailActions", List.of());
        bad.put("fetch", Map.of("command", " "));
        HttpResponse<String> refused = call("POST", "/api/signal", token, bad);
        assertEquals(400, refused.statusCode(), refused.body());
        // The reason codes come in the trace field of the error body.
        String reasons = json(refused).get("trace").toString();
        assertTrue(reasons.contains("SIGNAL_ACTIONS_MISSING") && reasons.contains("FETCH_COMMAND_MISSING"), reasons);
        // The refused signal was not stored.
        assertFalse(ok(call("GET", "/api/signal", token, null)).toString().contains("s3"));

        String id = ok(call("POST", "/api/signal", token, signal("s4", "dba@acme.example"))).get("id").asText();
        String stored = ok(call("GET", "/api/signal/" + id, token, null)).toString();
        // Dropping the create-only keys and adding signalId turns the same bad body into an update
        // of s4.
        bad.keySet().removeAll(List.of("datasourceId", "credential"));
        bad.put("signalId", id);
        assertEquals(400, call("PUT", "/api/signal", token, bad).statusCode());
        // The refused update leaves the stored signal identical to its state before the PUT.
        assertEquals(stored, ok(call("GET", "/api/signal/" + id, token, null)).toString());
        ok(call("DELETE", "/api/signal/" + id, token, null));
        // Unlike datasources, a missing signal answers 404 for both GET and DELETE.
        assertEquals(404, call("GET", "/api/signal/" + id, token, null).statusCode());
        assertEquals(404, call("DELETE", "/api/signal/" + id, token, null).statusCode());
    }
}
