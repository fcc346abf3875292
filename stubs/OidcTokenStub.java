/*
 * Stand-in for an OAuth 2.0 / OIDC token endpoint, for tests and manual tries only (not a real
 * sign-in service). It answers the resource-owner password grant at POST /token on 127.0.0.1:
 * 200 with an access_token when the client's HTTP Basic credentials and the user's password
 * match the ones given at start, else 401 invalid_client / 400 invalid_grant.
 *
 *   java stubs/OidcTokenStub.java <port, 0 for any> <clientId:clientSecret> <user:password>...
 *
 * Prints "OidcTokenStub http://127.0.0.1:<port>/token" once it listens.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OidcTokenStub {

    public static void main(String[] args) throws IOException {
        String client = args[1];
        Map<String, String> users = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            users.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/token", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
            if (!client.equals(basic(exchange.getRequestHeaders().getFirst("Authorization")))) {
                answer(exchange, 401, "{\"error\":\"invalid_client\"}");
            } else if ("POST".equals(exchange.getRequestMethod()) && "password".equals(form.get("grant_type"))
                    && form.get("password") != null && form.get("password").equals(users.get(form.get("username")))) {
                answer(exchange, 200, "{\"access_token\":\"" + UUID.randomUUID()
                        + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
            } else {
                answer(exchange, 400, "{\"error\":\"invalid_grant\"}");
            }
        });
        server.start();
        System.out.println("OidcTokenStub http://127.0.0.1:" + server.getAddress().getPort() + "/token");
    }

    /** "id:secret" from a Basic header, each part form-decoded (RFC 6749 section 2.3.1). */
    private static String basic(String header) {
        if (header == null || !header.startsWith("Basic "))
            return null;
        String[] idSecret = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return idSecret.length < 2 ? null : decode(idSecret[0]) + ":" + decode(idSecret[1]);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
