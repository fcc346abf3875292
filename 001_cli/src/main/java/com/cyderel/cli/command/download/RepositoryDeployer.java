/*
 * Reads the artifacts stored in cacheDirectory and either deploys them to a Maven repository or
 * copies their jars into a local folder. It keeps four outcome lists (deployed, failed, skipped
 * and potential), which grow across calls. deployToRemote scans the cache once through
 * cachedArtifacts and chooses the target by whether the URL starts with http. Both targets honour
 * the same two flags: checkTarget skips what is already present, and verifyOnly records what would
 * be written without writing it. Repository access reuses ArtifactDownloader's helpers, so the
 * cache is opened as the same local repository the downloader filled.
 */
package com.cyderel.cli.command.download;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.deployment.DeployRequest;
import org.eclipse.aether.repository.RemoteRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys what the cache directory (a local Maven repository) holds: to a Maven repository for an
 * http(s) target, pom and jar of each artifact; otherwise the target is a file URI of a folder that
 * gets the jars directly.
 */
public class RepositoryDeployer {

    private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryDeployer.class);

    private final File cacheDirectory;
    private final List<String> deployed = new ArrayList<>();
    private final List<String> failed = new ArrayList<>();
    /**
     * Holds names or paths found already on the target while checkTarget is set.
     */
    private final List<String> skipped = new ArrayList<>();
    /**
     * Holds names or paths that a verifyOnly run would have written.
     */
    private final List<String> potential = new ArrayList<>();

    public RepositoryDeployer(File cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * checkTarget and verifyOnly are unboxed once an artifact reaches the checks, so null throws
     * NullPointerException there.
     */
    public void deployToRemote(String targetUrl, String user, String pass, Boolean checkTarget, Boolean verifyOnly) {
        List<List<Artifact>> cached;
        try {
            cached = cachedArtifacts();
        } catch (IOException e) {
            LOGGER.error("Failed to read cache {}", cacheDirectory, e);
            failed.add(cacheDirectory + " : " + e);
            // A cache that cannot be walked is recorded as a single failure, and nothing is
            // deployed.
            return;
        }
        if (targetUrl.startsWith("http")) {
            deployToRepository(cached, targetUrl, user, pass, checkTarget, verifyOnly);
        } else {
            // A non-http target must be a URI with a scheme, such as file:/drivers. A bare path
            // makes Paths.get(URI) throw IllegalArgumentException, which propagates from here.
            deployToFolder(cached, Paths.get(URI.create(targetUrl)), checkTarget, verifyOnly);
        }
    }

    private void deployToRepository(List<List<Artifact>> cached, String targetUrl, String user, String pass,
                                    Boolean checkTarget, Boolean verifyOnly) {
        RepositorySystem system = ArtifactDownloader.newRepositorySystem();
        // useSystemProperties makes the HEAD client read the standard JVM proxy and network system
        // properties.
        HttpClientBuilder clientBuilder = HttpClients.custom().useSystemProperties();
        if (user != null) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            // AuthScope.ANY offers these credentials to whatever host or realm challenges the HEAD
            // request. The deploy itself authenticates through the RemoteRepository built below.
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, pass));
            clientBuilder.setDefaultCredentialsProvider(credentials);
        }
        try (RepositorySystemSession.CloseableSession session = ArtifactDownloader.newSession(system, cacheDirectory).build();
             CloseableHttpClient client = clientBuilder.build()) {
            RemoteRepository target = ArtifactDownloader.remoteRepository("target", targetUrl, user, pass);
            for (List<Artifact> artifacts : cached) {
                // The list ends with the jar when one exists and with the pom otherwise, so the
                // existence check looks for the jar where possible.
                Artifact main = artifacts.get(artifacts.size() - 1);
                String name = main.getGroupId() + ":" + main.getArtifactId() + ":" + main.getVersion();
                try {
                    // checkTarget is tested first, so an artifact already on the target counts as
                    // skipped even in a verify-only run, and verifyOnly never deploys.
                    if (checkTarget && existsOnTarget(client, targetUrl, main)) {
                        skipped.add(name);
                    } else if (verifyOnly) {
                        potential.add(name);
                    } else {
                        DeployRequest request = new DeployRequest();
                        request.setRepository(target);
                        // The pom and, if present, the jar go out in one request.
                        artifacts.forEach(request::addArtifact);
                        system.deploy(session, request);
                        deployed.add(name);
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed to deploy {} to {}", name, targetUrl, e);
                    failed.add(name + " : " + e.getMessage());
                }
            }
        } catch (IOException e) {
            LOGGER.error("Failed to close http client", e);
        } finally {
            system.shutdown();
        }
    }

    private boolean existsOnTarget(CloseableHttpClient client, String targetUrl, Artifact artifact) throws IOException {
        String path = artifact.getGroupId().replace('.', '/') + "/" + artifact.getArtifactId() + "/"
                + artifact.getVersion() + "/" + artifact.getPath().getFileName();
        try (CloseableHttpResponse response = client.execute(new HttpHead(targetUrl + path))) {
            // Only status 200 means present; 404, 401 or any other code is treated as absent.
            return response.getStatusLine().getStatusCode() == 200;
        }
    }

    /**
     * The folder is where the server reads JDBC drivers from, so only jars are copied, directly
     * into it.
     */
    private void deployToFolder(List<List<Artifact>> cached, Path folder, Boolean checkTarget, Boolean verifyOnly) {
        for (List<Artifact> artifacts : cached) {
            Path jar = artifacts.get(artifacts.size() - 1).getPath();
            // Artifacts with only a pom end with the pom path and are skipped without being
            // recorded in any list.
            if (!jar.toString().endsWith(".jar")) {
                continue;
            }
            // Every jar lands flat in the folder by file name. Group folders are dropped, and two
            // jars with the same file name share one destination.
            Path destination = folder.resolve(jar.getFileName());
            try {
                if (checkTarget && Files.exists(destination)) {
                    skipped.add(destination.toString());
                } else if (verifyOnly) {
                    potential.add(destination.toString());
                } else {
                    // The folder is created only when a jar is actually copied, so verify-only or
                    // fully skipped runs leave it absent.
                    Files.createDirectories(folder);
                    // REPLACE_EXISTING overwrites a jar of the same name when checkTarget is off.
                    Files.copy(jar, destination, StandardCopyOption.REPLACE_EXISTING);
                    deployed.add(destination.toString());
                }
            } catch (IOException e) {
                LOGGER.error("Failed to copy {} to {}", jar, folder, e);
                failed.add(destination + " : " + e);
            }
        }
    }

    /**
     * Every groupId/artifactId/version/artifactId-version.pom of the cache, with the jar beside it
     * (last in the list) when there is one.
     */
    private List<List<Artifact>> cachedArtifacts() throws IOException {
        Path cache = cacheDirectory.toPath();
        List<Path> poms;
        try (Stream<Path> files = Files.walk(cache)) {
            // Sorting the walked paths makes the deployment order follow the paths.
            poms = files.filter(file -> file.toString().endsWith(".pom")).sorted().collect(Collectors.toList());
        }
        List<List<Artifact>> result = new ArrayList<>();
        for (Path pom : poms) {
            Path versionDir = pom.getParent();
            Path artifactDir = versionDir.getParent();
            String version = versionDir.getFileName().toString();
            String artifactId = artifactDir.getFileName().toString();
            // Only a pom named artifactId-version.pom counts, and its layout path supplies every
            // coordinate part. For example, cache/com/example/tiny/1.0/tiny-1.0.pom yields version
            // 1.0, artifactId tiny and groupId com.example.
            if (!pom.getFileName().toString().equals(artifactId + "-" + version + ".pom")) {
                continue;
            }
            // The folders between the cache root and the artifact folder become the dotted
            // groupId, with the platform separator replaced.
            String groupId = cache.relativize(artifactDir.getParent()).toString().replace(File.separatorChar, '.');
            List<Artifact> artifacts = new ArrayList<>();
            artifacts.add(new DefaultArtifact(groupId, artifactId, "pom", version).setPath(pom));
            // Only the unclassified jar is paired, so sources and javadoc jars in the same folder
            // are not deployed.
            Path jar = versionDir.resolve(artifactId + "-" + version + ".jar");
            if (Files.exists(jar)) {
                artifacts.add(new DefaultArtifact(groupId, artifactId, "jar", version).setPath(jar));
            }
            // Without a jar the list holds just the pom, which then also serves as the main
            // artifact.
            result.add(artifacts);
        }
        return result;
    }

    public String listSucessfulDeployments() {
        return "Successful deployments: " + deployed.size() + ArtifactDownloader.listing(deployed);
    }

    public String listFailedDeployments() {
        return "Failed deployments: " + failed.size() + ArtifactDownloader.listing(failed);
    }

    public String listSkippedDeployment() {
        return "Skipped deployments (already on target): " + skipped.size() + ArtifactDownloader.listing(skipped);
    }

    public String listPotentialDeployment() {
        return "Potential deployments (verify only): " + potential.size() + ArtifactDownloader.listing(potential);
    }

    public boolean hasFailure() {
        return !failed.isEmpty();
    }

    public String getFailureMessage() {
        return "Deployment failed for " + failed.size() + " artifact(s)." + ArtifactDownloader.listing(failed);
    }
}
