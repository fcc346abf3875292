/*
 * Integration tests over HTTP for sign-in, token refresh and logout, user and group lifecycles,
 * system settings, audit listing, access rules and the password reset mail, caught by a GreenMail
 * server. Most tests log in as the built-in admin and create their own users with distinct names.
 * One mail server serves every method of the class. The last test calls the request-context
 * interceptor and the auth filter directly with JAX-RS contexts built as proxies, and sets the
 * filter's private resourceInfo field by reflection, so Basic credentials and role checks are
 * tested without a live request.
 */
package com.cyderel.web.rest.resource;

import static com.cyderel.Api.call;
import static com.cyderel.Api.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderel.Api;
import com.cyderel.TestServer;
import com.cyderel.entity.user.UserRole;
import com.cyderel.web.ApiRequestContext;
import com.cyderel.web.AuthFilter;
import com.cyderel.web.Authenticate;
import com.cyderel.web.AuthenticationType;
import com.cyderel.web.RequestContextInterceptor;
import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.annotation.security.RolesAllowed;
import jakarta.mail.internet.MimeMessage;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Sign-in, users, groups, settings, audit and the password reset mail through HTTP; GreenMail on
 * 127.0.0.1 is the SMTP server (the smtp.* keys are JVM system properties, read before the YAML).
 */
class UserApiTest {

    /**
     * withPerMethodLifecycle(false) keeps one mail server for the whole class, so messages
     * received by earlier methods stay in its inbox.
     */
    @RegisterExtension
    static final GreenMailExtension MAIL = TestServer.smtp().withPerMethodLifecycle(false);

    private static String admin() throws Exception {
        // Logs in afresh on every call, so each caller gets its own token.
        return Api.login("admin", "cyderel");
    }

    /** Creates a native user through the API (as admin) and returns its id. */
    private static String user(String id, String secret) throws Exception {
        // The display name is the id in upper case, which the reset test later finds in the mail
        // body as ERIN.
        ok(call("POST", "/api/user", admin(), Map.of("username", id, "name", id.toUpperCase(),
                "email", id + "@cyderel.test", "secret", secret)));
        return id;
    }

    @Test
    void loginRefreshLogout() throws Exception {
        // Login needs no token; the reply carries the role, the user id and a token.
        JsonNode session = ok(call("POST", "/api/user/login", null, Map.of("principal", "admin", "secret", "cyderel")));
        assertEquals("ADMIN", session.get("authorizedAs").asText());
        assertEquals("admin", session.get("userId").asText());
        assertEquals(401, call("POST", "/api/user/login", null, Map.of("principal", "admin", "secret", "wrong")).statusCode());

        String token = session.get("token").asText();
        // A refresh returns a different token, and the next check shows the old one is then
        // refused with 403.
        String refreshed = ok(call("POST", "/api/user/refresh", token, null)).get("token").asText();
        assertNotEquals(token, refreshed);
        assertEquals(403, call("GET", "/api/user/admin", token, null).statusCode());
        ok(call("GET", "/api/user/admin", refreshed, null));

        // After logout the refreshed token is refused as well.
        assertEquals("OPERATION_SUCCESSFUL", ok(call("POST", "/api/user/logout", refreshed, null)).get("code").asText());
        assertEquals(403, call("GET", "/api/user/admin", refreshed, null).statusCode());
    }

    @Test
    void usersCreateListFetchUpdateSearchDeactivate() throws Exception {
        String admin = admin();
        JsonNode created = ok(call("POST", "/api/user", admin, Map.of("username", "dora", "name", "Dora",
                "email", "dora@cyderel.test", "secret", "dora-pw-1")));
        assertEquals("dora", created.get("userId").asText());
        // The secret given at creation is not echoed back in the reply.
        assertFalse(created.has("secret"));
        assertTrue(ok(call("GET", "/api/user", admin, null)).toString().contains("\"dora\""));
        assertTrue(ok(call("GET", "/api/user/search/users?name=dora", admin, null)).toString().contains("\"dora\""));

        JsonNode dora = ok(call("POST", "/api/user/login", null, Map.of("principal", "dora", "secret", "dora-pw-1")));
        // A user created through the API signs in with the DEVELOPER role.
        assertEquals("DEVELOPER", dora.get("authorizedAs").asText());
        // The user updates their own profile with their own token.
        ok(call("PUT", "/api/user", dora.get("token").asText(), Map.of("userId", "dora", "name", "Dora D", "email", "dd@cyderel.test")));
        assertEquals("Dora D", ok(call("GET", "/api/user/dora", admin, null)).get("name").asText());
        // The admin changes the secret but still supplies the old one.
        ok(call("PUT", "/api/user/credentials", admin, Map.of("userId", "dora", "oldSecret", "dora-pw-1", "newSecret", "dora-pw-2")));
        Api.login("dora", "dora-pw-2");

        // DELETE deactivates rather than removes: the user can still be fetched, with active
        // false, while signing in with it returns 401.
        ok(call("DELETE", "/api/user/dora", admin, null));
        assertFalse(ok(call("GET", "/api/user/dora", admin, null)).get("active").asBoolean());
        assertEquals(401, call("POST", "/api/user/login", null, Map.of("principal", "dora", "secret", "dora-pw-2")).statusCode());
    }

    @Test
    void groupsCreateListFetchUpdateSearchDeactivate() throws Exception {
        String member = user("gus", "gus-pw-1");
        String admin = admin();
        // The new group's id is then looked up by listing and by name search.
        JsonNode group = ok(call("POST", "/api/usergroup", admin, Map.of("groupName", "readers", "memberIds", List.of(member))));
        String id = group.get("id").asText();
        assertEquals(2, group.get("members").size()); // the creator and gus
        assertTrue(ok(call("GET", "/api/usergroup", admin, null)).toString().contains(id));
        assertTrue(ok(call("GET", "/api/user/search/groups?name=readers", admin, null)).toString().contains(id));

        JsonNode updated = ok(call("PUT", "/api/usergroup", admin, Map.of("groupId", id, "groupName", "writers", "memberIds", List.of(member))));
        assertEquals("writers", updated.get("name").asText());
        assertEquals("writers", ok(call("GET", "/api/usergroup/" + id, admin, null)).get("name").asText());

        // As with users, a deleted group can still be fetched and only shows active false.
        ok(call("DELETE", "/api/usergroup/" + id, admin, null));
        assertFalse(ok(call("GET", "/api/usergroup/" + id, admin, null)).get("active").asBoolean());
    }

    @Test
    void settingsMakeAnAdminAndAuditIsListed() throws Exception {
        String carol = user("carol", "carol-pw-1");
        String admin = admin();
        assertTrue(ok(call("GET", "/api/system/settings", admin, null)).get("admins").toString().contains("\"admin\""));
        // PUT replaces the admin list, so both the built-in admin and carol must be listed to keep
        // the former an admin.
        ok(call("PUT", "/api/system/settings", admin, Map.of("admins",
                List.of(Map.of("id", "admin", "name", "admin"), Map.of("id", carol, "name", "CAROL")))));

        // carol was created as a developer; reading settings and audit works only because of the
        // new admin list, since authRules shows developers get 403 on both.
        String carolToken = Api.login(carol, "carol-pw-1");
        assertEquals(2, ok(call("GET", "/api/system/settings", carolToken, null)).get("admins").size());
        assertTrue(ok(call("GET", "/api/audit", carolToken, null)).isArray());
    }

    @Test
    void authRules() throws Exception {
        // No token and a malformed one both give 401, while a valid developer token on admin paths
        // gives 403.
        assertEquals(401, call("GET", "/api/user/admin", null, null).statusCode());
        assertEquals(401, call("GET", "/api/user/admin", "not.a.token", null).statusCode());

        String developer = Api.login(user("dev", "dev-pw-1"), "dev-pw-1");
        for (String path : List.of("/api/user", "/api/system/settings", "/api/audit")) {
            assertEquals(403, call("GET", path, developer, null).statusCode(), path);
        }
        assertEquals(403, call("POST", "/api/user", developer, Map.of("username", "x", "secret", "x")).statusCode());

        // PermitAll: no header needed
        assertEquals(200, call("GET", "/api/user/metadata", null, null).statusCode());
    }

    @Test
    void passwordResetMailCarriesTheTokenThatSetsTheSecret() throws Exception {
        user("erin", "erin-pw-1");
        // the link goes only to this server's host and port: another host is refused, no mail goes out
        assertEquals(500, call("POST", "/api/user/password/reset", null,
                Map.of("email", "erin@cyderel.test", "baseURL", "http://ui.example")).statusCode());
        ok(call("POST", "/api/user/password/reset", null,
                Map.of("email", "erin@cyderel.test", "baseURL", TestServer.baseUrl())));

        // Waits up to 5000 ms for one message to arrive.
        assertTrue(MAIL.waitForIncomingEmail(5000, 1));
        MimeMessage mail = MAIL.getReceivedMessages()[0];
        assertEquals("Reset Password", mail.getSubject());
        String body = GreenMailUtil.getBody(mail);
        assertTrue(body.contains("ERIN"), body);
        // Pattern.quote makes the base URL match literally, and the group captures the token of
        // word characters, dots and hyphens.
        Matcher link = Pattern.compile(Pattern.quote(TestServer.baseUrl()) + "/reset-password\\?token=([\\w.-]+)").matcher(body);
        assertTrue(link.find(), body);

        // The mailed token alone, with no Authorization header, sets the new secret; the old
        // secret is then refused with 401.
        ok(call("PUT", "/api/user/password", null, Map.of("token", link.group(1), "secret", "erin-pw-2")));
        Api.login("erin", "erin-pw-2");
        assertEquals(401, call("POST", "/api/user/login", null, Map.of("principal", "erin", "secret", "erin-pw-1")).statusCode());
    }

    /**
     * Never called: it exists only so the auth filter can read its Basic and ADMIN annotations
     * through the injected ResourceInfo.
     */
    @Authenticate(type = AuthenticationType.BASIC)
    @RolesAllowed(UserRole.UserRoleContants.ADMIN)
    private static void adminOnly() {}

    /** A request to /api/jdbc with Basic credentials, as the filters see it; an abort lands in aborted[0]. */
    private static ContainerRequestContext basicRequest(String credentials, Response[] aborted) {
        // The header carries user:password in Base64, the form Basic authentication uses.
        MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
        headers.putSingle("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        URI uri = URI.create("http://localhost/api/jdbc");
        // The UriInfo proxy answers the path, the request URI and an empty query map; any other
        // method name looks up nothing and returns null.
        Map<String, Object> uriInfo = Map.of("getAbsolutePath", uri, "getRequestUri", uri, "getQueryParameters", new MultivaluedHashMap<>());
        Map<String, Object> answers = Map.of("getHeaders", headers, "getUriInfo",
                Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[] {UriInfo.class}, (p, m, a) -> uriInfo.get(m.getName())));
        // Calls are answered by method name from answers, and abortWith also stores its response
        // so the test can inspect it.
        return (ContainerRequestContext) Proxy.newProxyInstance(ContainerRequestContext.class.getClassLoader(),
                new Class<?>[] {ContainerRequestContext.class}, (p, m, a) -> {
                    if (m.getName().equals("abortWith")) {
                        aborted[0] = (Response) a[0];
                    }
                    return answers.get(m.getName());
                });
    }

    @Test
    void basicCredentialsGiveASessionOnlyWithTheirPasswordAndPassOnlyTheirRole() throws Exception {
        user("fay", "fay-pw-1");
        // A wrong password leaves the request context with no session, while the right one opens a
        // session for fay.
        new RequestContextInterceptor().filter(basicRequest("fay:wrong", new Response[1]));
        assertNull(ApiRequestContext.context().getUserSession());
        new RequestContextInterceptor().filter(basicRequest("fay:fay-pw-1", new Response[1]));
        assertEquals("fay", ApiRequestContext.context().getUserSession().getUserId());

        AuthFilter filter = new AuthFilter();
        // resourceInfo is set by reflection to a proxy whose getResourceMethod returns adminOnly,
        // so the filter checks that method's annotations.
        Field resourceInfo = AuthFilter.class.getDeclaredField("resourceInfo");
        resourceInfo.setAccessible(true);
        Method adminOnly = UserApiTest.class.getDeclaredMethod("adminOnly");
        resourceInfo.set(filter, Proxy.newProxyInstance(ResourceInfo.class.getClassLoader(), new Class<?>[] {ResourceInfo.class},
                (p, m, a) -> m.getName().equals("getResourceMethod") ? adminOnly : null));
        // One array is shared: the admin's call must leave it null, so anything found there
        // afterwards comes from fay's call.
        Response[] aborted = new Response[1];
        filter.filter(basicRequest("admin:cyderel", aborted));
        assertNull(aborted[0]);
        filter.filter(basicRequest("fay:fay-pw-1", aborted));
        // fay's correct password authenticates her, yet her developer role fails the ADMIN check
        // and the filter aborts with 403.
        assertNotNull(aborted[0]);
        assertEquals(403, aborted[0].getStatus());
    }
}
