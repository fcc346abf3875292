/*
 * Adds LDAP, OIDC and SAML sign-in realms in @BeforeAll, starting an in-memory directory and two
 * stub processes, then logs in through the server's REST API. LDAP and OIDC share realmLogin,
 * which checks that a wrong password is refused before and after a good login and that the user
 * record names the realm. The SAML tests take the login URL, get a signed form from the IdP stub
 * and post its SAMLResponse back. A 303 redirect carrying a token is expected only when the
 * configured key signed the response. @AfterAll stops the stubs and the directory.
 */
package com.cyderel.web.rest.resource;

import static com.cyderel.Api.call;
import static com.cyderel.Api.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderel.TestServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-in through the LDAP, OIDC and SAML realms, configured as system properties: unboundid's
 * in-memory directory with stubs/ldap-users.ldif, and the stand-ins stubs/OidcTokenStub.java and
 * stubs/SamlIdpStub.java run as single-file programs. The IdP keys and the certificate the server
 * checks are in the home's conf/cyderel.jks (the server's default keystore, password cyderel).
 */
class RealmSignInApiTest {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Stubs and keytool run from the same JDK as the tests.
     */
    private static final String JAVA_BIN = Path.of(System.getProperty("java.home"), "bin").toString();
    private static final List<Process> STUBS = new ArrayList<>();
    private static InMemoryDirectoryServer ldap;
    private static String base;

    private static void realm(String key, String value) {
        // Every realm setting goes under the security.auth.realms prefix.
        System.setProperty("security.auth.realms." + key, value);
    }

    /** Starts a stub from stubs/ and gives the URL it prints. */
    private static String stub(String... args) throws Exception {
        // The java launcher runs a single .java file as source; the ../stubs path is resolved
        // against the working directory.
        List<String> command = new ArrayList<>(List.of(JAVA_BIN + "/java", "../stubs/" + args[0]));
        command.addAll(List.of(args).subList(1, args.length));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        STUBS.add(process);
        // Blocks until the stub prints its first line, then returns the second space-separated
        // word of that line as the URL.
        return new BufferedReader(new InputStreamReader(process.getInputStream())).readLine().split(" ")[1];
    }

    private static void keypair(Path keystore, String alias) throws Exception {
        // Adds an RSA key pair under the alias to the keystore, with the store password cyderel; a
        // nonzero keytool exit fails setup.
        assertEquals(0, new ProcessBuilder(JAVA_BIN + "/keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=" + alias, "-alias", alias, "-keystore", keystore.toString(), "-storepass", "cyderel")
                .inheritIO().start().waitFor());
    }

    @BeforeAll
    static void realms() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the listener pick a free port, read back through getListenPort for the
        // ldap.url setting.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // These bind credentials match the bind-dn settings given to the realm below.
        config.addAdditionalBindCredentials("cn=Directory Manager", "manager-secret");
        ldap = new InMemoryDirectoryServer(config);
        // true clears existing entries before importing the LDIF users.
        ldap.importFromLDIF(true, "../stubs/ldap-users.ldif");
        ldap.startListening();
        realm("ldap.order", "1");
        realm("ldap.url", "ldap://127.0.0.1:" + ldap.getListenPort());
        realm("ldap.domain-name", "example.com");
        realm("ldap.bind-dn-username", "cn=Directory Manager");
        realm("ldap.bind-dn-password", "manager-secret");

        realm("oidc.order", "2");
        // The stub's credential arguments match the client id and secret set next and the password
        // bob uses in oidcUser.
        realm("oidc.token-url", stub("OidcTokenStub.java", "0", "cyderel-app:app secret", "bob:bob-secret"));
        realm("oidc.client-id", "cyderel-app");
        realm("oidc.client-secret", "app secret");

        // The SAML settings need the server's base URL, so it is read before them.
        base = TestServer.baseUrl();
        Path keystore = TestServer.home().resolve("conf/cyderel.jks");
        // idp signs the responses the server accepts; other signs the one that must be refused.
        keypair(keystore, "idp");
        keypair(keystore, "other");
        // The SAML stub signs with the idp key from the same keystore, opened with the same
        // password.
        realm("saml.idp-url", stub("SamlIdpStub.java", "0", keystore.toString(), "cyderel", "idp"));
        realm("saml.issue-base-url", base);
        realm("saml.soft-redirect-url", base + "/ui");
        // The server checks SAML signatures against the certificate under alias idp.
        realm("saml.certificate-alias", "idp");
    }

    @AfterAll
    static void stop() {
        STUBS.forEach(Process::destroy);
        // ldap stays null if setup failed before the directory was created.
        if (ldap != null)
            ldap.shutDown(true);
    }

    private static HttpResponse<String> login(String user, String password) throws Exception {
        // Login carries no token.
        return call("POST", "/api/user/login", null, Map.of("principal", user, "secret", password));
    }

    /** First login creates the user in the realm, the next one goes to the same realm. */
    private static void realmLogin(String user, String password, String realm) throws Exception {
        // A wrong password is refused even before the first successful login has created the user.
        assertEquals(401, login(user, password + "x").statusCode());
        HttpResponse<String> first = login(user, password);
        assertEquals(200, first.statusCode(), first.body());
        String token = json(first).get("token").asText();
        // The record reached with the new token must name the expected realm, such as LDAP or
        // OAUTH.
        assertEquals(realm, json(call("GET", "/api/user/" + user, token, null)).get("realm").asText());
        // The repeat login goes to the same realm and succeeds, and a wrong password is still
        // refused after it.
        assertEquals(200, login(user, password).statusCode());
        assertEquals(401, login(user, password + "x").statusCode());
    }

    @Test
    void ldapUser() throws Exception {
        realmLogin("alice", "alice-secret", "LDAP");
    }

    @Test
    void oidcUser() throws Exception {
        realmLogin("bob", "bob-secret", "OAUTH");
    }

    /** Login URL, the IdP's form for user signed with key, posted to the form's action. */
    private static HttpResponse<String> samlLogin(String user, String key) throws Exception {
        String loginUrl = call("GET", "/api/user/login/saml", null, null).body();
        // The login URL already has a query string, so user and key are appended with &.
        String form = CLIENT.send(HttpRequest.newBuilder(URI.create(loginUrl + "&user=" + user + "&key=" + key)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // The two patterns pull the form's action URL and the SAMLResponse value out of the stub's
        // HTML.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(form);
        Matcher response = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(form);
        assertTrue(action.find() && response.find(), form);
        return CLIENT.send(HttpRequest.newBuilder(URI.create(action.group(1)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("SAMLResponse=" + URLEncoder.encode(response.group(1), StandardCharsets.UTF_8)))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void samlUser() throws Exception {
        // Metadata needs no token and must name the entity ID and the response endpoint under the
        // base URL.
        String metadata = call("GET", "/api/user/metadata", null, null).body();
        assertTrue(metadata.contains("EntityDescriptor") && metadata.contains("entityID=\"" + base + "/api/user/metadata\"")
                && metadata.contains("Location=\"" + base + "/api/user/login/saml/response\""), metadata);

        HttpResponse<String> answer = samlLogin("carol@example.com", "idp");
        assertEquals(303, answer.statusCode(), answer.body());
        String location = answer.headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith(base + "/ui/index.html?token="), location);
        // Adding 6, the length of token=, skips to the token value.
        String token = location.substring(location.indexOf("token=") + 6);
        assertEquals("SAML", json(call("GET", "/api/user/carol@example.com", token, null)).get("realm").asText());
    }

    @Test
    void samlResponseSignedByAnotherKeyIsRefused() throws Exception {
        HttpResponse<String> answer = samlLogin("mallory@example.com", "other");
        // A response signed by the other key gets neither the 303 redirect nor a Location header.
        assertNotEquals(303, answer.statusCode());
        assertTrue(answer.headers().firstValue("Location").isEmpty());
    }
}
