package com.cyderel;

import com.cyderel.bootstrap.Cyderel;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

/**
 * Starts the server once per test JVM, as its users do: a copy of the home template (home/) in a
 * temp folder under target/ with drivers/ and ui/, a free HTTP port, then Cyderel's own main with
 * the default (SERVER) sequence. Cyderel keeps static state, so there is one start per JVM.
 */
public final class TestServer {

    private static Path home;
    private static String baseUrl;

    private TestServer() {}

    /** http://localhost:PORT of the started server. */
    public static synchronized String baseUrl() throws IOException {
        if (baseUrl == null) {
            home = Files.createTempDirectory(Paths.get("target"), "cyderel-home").toAbsolutePath();
            FileUtils.copyDirectory(Paths.get("home").toFile(), home.toFile());
            Files.createDirectories(home.resolve("drivers"));
            // JDBC drivers the build put in target/test-drivers/<product>/<version>/ (see pom)
            if (Files.isDirectory(Paths.get("target/test-drivers"))) {
                FileUtils.copyDirectory(Paths.get("target/test-drivers").toFile(), home.resolve("drivers").toFile());
            }
            Files.createDirectories(home.resolve("ui"));
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            // Configuration reads JVM system properties before cyderel.yaml.
            System.setProperty("http-server.connector.http.port", String.valueOf(port));
            System.setProperty("CYDEREL_HOME", home.toString());
            Cyderel.main(new String[0]);
            Cyderel.getRuntime(); // throws when the start did not finish
            baseUrl = "http://localhost:" + port;
        }
        return baseUrl;
    }

    /** The server's $CYDEREL_HOME. */
    public static synchronized Path home() throws IOException {
        baseUrl();
        return home;
    }
}
