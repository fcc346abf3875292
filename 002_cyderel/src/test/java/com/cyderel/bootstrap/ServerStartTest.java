package com.cyderel.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderel.TestServer;
import com.cyderel.common.config.Configuration;
import com.cyderel.common.util.StringUtil;
import com.cyderel.entity.user.User;
import com.cyderel.persistence.PersistenceService;
import com.cyderel.persistence.PersistenceServiceFactory;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.Test;

class ServerStartTest {

    private final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    private HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesUiAtRootAndApiThroughJersey() throws Exception {
        Files.writeString(TestServer.home().resolve("ui/index.html"), "<h1>cyderel ui</h1>");
        HttpResponse<String> root = get("/");
        assertEquals(200, root.statusCode());
        assertEquals("<h1>cyderel ui</h1>", root.body());
        assertEquals(404, get("/api/no-such-resource").statusCode());
    }

    @Test
    void storeUnderDataHoldsTheAdminAndSettings() throws Exception {
        TestServer.baseUrl();
        assertTrue(Files.exists(TestServer.home().resolve("data/cyderel.mv.db")));
        PersistenceService<?> store = PersistenceServiceFactory.getPersistenceService();
        User admin = store.userOps().fetchUser("admin");
        assertEquals(StringUtil.sha512Hex("cyderel"), admin.getSecret());
        assertTrue(store.settingsOps().getAppSettings().isAdmin("admin"));
    }

    @Test
    void closeStopsTheServerAndFreesItsPort() throws Exception {
        TestServer.baseUrl();
        String serverPort = System.getProperty("http-server.connector.http.port");
        int port = TestServer.freePort();
        System.setProperty("http-server.connector.http.port", String.valueOf(port));
        HttpServer http;
        try {
            http = new HttpServer(new Environment(TestServer.home()), Configuration.instance(), new ResourceConfig());
        } finally {
            System.setProperty("http-server.connector.http.port", serverPort);
        }
        http.start();
        http.close();
        new ServerSocket(port).close(); // binds: the port is free again
    }
}
