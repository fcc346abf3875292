package com.cyderel;

import com.cyderel.bootstrap.Cyderel;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.io.UncheckedIOException;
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
            int port = freePort();
            // Configuration reads JVM system properties before cyderel.yaml.
            System.setProperty("http-server.connector.http.port", String.valueOf(port));
            System.setProperty("CYDEREL_HOME", home.toString());
            Cyderel.main(new String[0]);
            Cyderel.getRuntime(); // throws when the start did not finish
            baseUrl = "http://localhost:" + port;
        }
        return baseUrl;
    }

    /** A free TCP port on this machine. */
    public static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * GreenMail SMTP on 127.0.0.1 at a free port, with the server's smtp.* keys pointed at it (JVM
     * system properties, which Configuration reads before cyderel.yaml); the server's login
     * noreply@cyderel.test / mail-secret is a GreenMail user. Call it before the server starts.
     */
    public static GreenMailExtension smtp() {
        int port = freePort();
        System.setProperty("smtp.host", "127.0.0.1");
        System.setProperty("smtp.port", String.valueOf(port));
        System.setProperty("smtp.ssl", "false");
        System.setProperty("smtp.auth.username", "noreply@cyderel.test");
        System.setProperty("smtp.auth.password", "mail-secret");
        return new GreenMailExtension(new ServerSetup(port, "127.0.0.1", "smtp"))
                .withConfiguration(GreenMailConfiguration.aConfig()
                        .withUser("noreply@cyderel.test", "noreply@cyderel.test", "mail-secret"));
    }

    /** The server's $CYDEREL_HOME. */
    public static synchronized Path home() throws IOException {
        baseUrl();
        return home;
    }
}
