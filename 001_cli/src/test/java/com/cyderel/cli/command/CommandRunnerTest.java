/*
 * JUnit 5 tests that run the CommandRunner command line end to end inside a per-test temporary
 * folder and check exit codes and written files. Key material comes from the running JDK's
 * keytool, and the driver test writes a small Maven repository by hand. The keystore checks load
 * the output as JKS with a fixed store password, so they rely on the commands writing that format
 * and password.
 */
package com.cyderel.cli.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderel.cli.command.download.ArtifactDownloader;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.List;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class CommandRunnerTest {

    @TempDir
    Path dir;

    /**
     * Each run uses a fresh CommandLine. execute returns the exit code instead of throwing, and
     * the tests expect 0 for success and 1 for failure.
     */
    private int run(String... args) {
        return new CommandLine(new CommandRunner()).execute(args);
    }

    private void keytool(String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        // inheritIO shows keytool's output in the test log, and a non-zero exit fails the test at
        // once.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private Path keyPair(String alias) throws Exception {
        Path p12 = dir.resolve(alias + ".p12");
        // Creates alias.p12, a PKCS12 store holding an RSA key pair and self-signed certificate
        // under that alias. It uses the same store password that the export and the p12 import
        // use.
        keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-dname", "CN=" + alias, "-storetype", "PKCS12",
                "-keystore", p12.toString(), "-storepass", "secret1");
        return p12;
    }

    private Path pem(String alias) throws Exception {
        Path pem = dir.resolve(alias + ".pem");
        // Each call generates a new key pair, so each alias is used once per test. The certificate
        // is written in PEM text form.
        keytool("-exportcert", "-rfc", "-alias", alias, "-keystore", keyPair(alias).toString(), "-storepass", "secret1", "-file", pem.toString());
        return pem;
    }

    private KeyStore jks(Path file) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            keyStore.load(in, "cyderel".toCharArray());
        }
        return keyStore;
    }

    @Test
    void certImportsEveryCertificateOfEachFileIntoKeystoreGivenByK() throws Exception {
        Path keystore = dir.resolve("ks");
        Path bundle = pem("two");
        // Appending makes one file with two certificates, which checks that every certificate of a
        // file is imported.
        Files.writeString(bundle, Files.readString(pem("three")), StandardOpenOption.APPEND);
        assertEquals(0, run("cert", "-C", pem("one") + " " + bundle, "-K", keystore.toString()));
        KeyStore keyStore = jks(keystore);
        // The expected aliases are the file path without .pem, with -2 added for the second
        // certificate of the same file.
        assertTrue(keyStore.isCertificateEntry(dir.resolve("one").toString()));
        assertTrue(keyStore.isCertificateEntry(dir.resolve("two").toString()));
        assertTrue(keyStore.isCertificateEntry(dir.resolve("two").toString() + "-2"));
    }

    @Test
    void certWithoutCertificatesFails() {
        Path keystore = dir.resolve("ks");
        // Without -C the command exits with 1 and must not create the keystore.
        assertEquals(1, run("cert", "-K", keystore.toString()));
        assertFalse(Files.exists(keystore));
    }

    @Test
    void p12CopiesKeyEntry() throws Exception {
        Path keystore = dir.resolve("ks.jks");
        assertEquals(0, run("p12", "-P12", keyPair("server").toString(), "-P12P", "secret1", "-K", keystore.toString()));
        assertTrue(jks(keystore).isKeyEntry("server"));
        // A missing PKCS12 file gives exit code 1.
        assertEquals(1, run("p12", "-P12", dir.resolve("missing.p12").toString(), "-K", keystore.toString()));
    }

    private void artifact(Path repo, String artifactId, String dependencies) throws Exception {
        // Writes the standard layout com/example/<artifactId>/1.0 with a minimal pom that carries
        // the given dependency XML.
        Path folder = Files.createDirectories(repo.resolve("com/example/" + artifactId + "/1.0"));
        Files.writeString(folder.resolve(artifactId + "-1.0.pom"), "<project><modelVersion>4.0.0</modelVersion>"
                + "<groupId>com.example</groupId><artifactId>" + artifactId + "</artifactId><version>1.0</version>"
                + "<dependencies>" + dependencies + "</dependencies></project>");
        try (OutputStream out = Files.newOutputStream(folder.resolve(artifactId + "-1.0.jar"))) {
            // Closing a JarOutputStream with no entries leaves a valid empty jar.
            new JarOutputStream(out).close();
        }
    }

    @Test
    void driverCopiesArtifactAndDependencyJarsIntoProductVersionFolder() throws Exception {
        Path repo = dir.resolve("repo");
        artifact(repo, "dep", "");
        artifact(repo, "tiny", "<dependency><groupId>com.example</groupId><artifactId>dep</artifactId><version>1.0</version></dependency>");
        Path drivers = dir.resolve("drivers");

        // tiny depends on dep, so both jars must arrive. The source is a file: URI, while the
        // target is a plain path.
        assertEquals(0, run("driver", "-P", "tiny", "-S", repo.toUri().toString(), "-T", drivers.toString(), "-A", "com.example:tiny:1.0"));
        assertTrue(Files.exists(drivers.resolve("tiny/1.0/tiny-1.0.jar")));
        assertTrue(Files.exists(drivers.resolve("tiny/1.0/dep-1.0.jar")));

        ArtifactDownloader downloader = new ArtifactDownloader(dir.resolve("cache").toFile());
        // The flags in order: no sources, no javadoc, provided and runtime kept, test dropped. The
        // coordinate exists nowhere, so its resolution fails.
        downloader.retrieve(List.of("com.example:unknown:1.0"), repo.toUri().toString(), null, null, false, false, true, false, true);
        assertTrue(downloader.hasFailures());
        // Failure entries start with the coordinate, so the listing contains it.
        assertTrue(downloader.listFailedTransfers().contains("com.example:unknown:1.0"));
    }
}
