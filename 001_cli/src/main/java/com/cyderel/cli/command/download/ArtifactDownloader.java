/*
 * Resolves each requested coordinate with its transitive dependencies from one remote or file:
 * repository and records each outcome as text. retrieve builds a Maven resolver system and a
 * session whose local repository is cacheDirectory, so every resolved file is stored there.
 * RepositoryDeployer also uses the static helpers newRepositorySystem, newSession and
 * remoteRepository to open the same cache and deploy it. The retrieved and failed lists grow with
 * each call and are never cleared; the listing and failure methods only format them. A coordinate
 * that fails is recorded, and the loop goes on to the next one.
 */
package com.cyderel.cli.command.download;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.Proxy;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.DependencyResult;
import org.eclipse.aether.spi.connector.transport.TransporterFactory;
import org.eclipse.aether.supplier.RepositorySystemSupplier;
import org.eclipse.aether.supplier.SessionBuilderSupplier;
import org.eclipse.aether.transport.jdk.JdkTransporterFactory;
import org.eclipse.aether.util.filter.DependencyFilterUtils;
import org.eclipse.aether.util.graph.selector.AndDependencySelector;
import org.eclipse.aether.util.graph.selector.ExclusionDependencySelector;
import org.eclipse.aether.util.graph.selector.OptionalDependencySelector;
import org.eclipse.aether.util.graph.selector.ScopeDependencySelector;
import org.eclipse.aether.util.repository.AuthenticationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves artifacts with their dependencies from a source repository into the cache directory,
 * which is used as a local Maven repository (standard layout).
 */
public class ArtifactDownloader {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArtifactDownloader.class);

    private final File cacheDirectory;
    /**
     * Holds Artifact.toString() of each resolved main, dependency, sources or javadoc artifact,
     * such as com.example:tiny:jar:1.0.
     */
    private final List<String> retrieved = new ArrayList<>();
    /**
     * Holds one entry per failure: the coordinate or artifact, then " : " and the error.
     */
    private final List<String> failed = new ArrayList<>();

    public ArtifactDownloader(File cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * The three scope flags are unboxed at once, and sources and javadoc are unboxed once an
     * artifact resolves, so null for any of them throws NullPointerException at that point.
     */
    public void retrieve(List<String> coords, String sourceUrl, String user, String pass, Boolean sources,
                         Boolean javadoc, Boolean providedScope, Boolean testScope, Boolean runtimeScope) {
        // Each optional scope lands in exactly one of two lists: scopes, which are resolved, or
        // excluded, which goes to the collection selector. For example provided=true, test=false
        // and runtime=true give scopes [compile, provided, runtime] and excluded [test].
        List<String> scopes = new ArrayList<>(List.of("compile"));
        List<String> excluded = new ArrayList<>();
        (providedScope ? scopes : excluded).add("provided");
        (runtimeScope ? scopes : excluded).add("runtime");
        (testScope ? scopes : excluded).add("test");

        RepositorySystem system = newRepositorySystem();
        // The selector prunes the graph while it is collected, so excluded scopes, optional
        // dependencies and pom exclusions are not followed. The session is closed before
        // system.shutdown() runs in finally.
        try (RepositorySystemSession.CloseableSession session = newSession(system, cacheDirectory)
                .setDependencySelector(new AndDependencySelector(new ScopeDependencySelector(excluded.toArray(new String[0])),
                        new OptionalDependencySelector(), new ExclusionDependencySelector()))
                .build()) {
            RemoteRepository source = remoteRepository("source", sourceUrl, user, pass);
            for (String coord : coords) {
                LOGGER.info("Resolving {} from {}", coord, sourceUrl);
                DependencyResult result;
                try {
                    // The coordinate is a direct dependency of an empty root, so its own optional and
                    // unselected-scope dependencies are left out as Maven leaves them out.
                    CollectRequest collect = new CollectRequest(List.of(new Dependency(new DefaultArtifact(coord.trim()), "compile")), null, List.of(source));
                    // classpathFilter keeps only the nodes in the chosen scopes when the collected
                    // graph is resolved to files in the cache.
                    result = system.resolveDependencies(session, new DependencyRequest(collect, DependencyFilterUtils.classpathFilter(scopes)));
                } catch (DependencyResolutionException e) {
                    LOGGER.error("Failed to resolve {} : {}", coord, e.getMessage());
                    failed.add(coord + " : " + e.getMessage());
                    // The partial result is processed like a full one, so artifacts that did
                    // resolve are still recorded and get their sources and javadoc requests.
                    result = e.getResult();
                } catch (RuntimeException e) {
                    // Covers errors such as a coordinate that DefaultArtifact cannot parse, for
                    // example groupId:artifactId with no version. No result exists in that case,
                    // so the loop moves on.
                    LOGGER.error("Failed to resolve {}", coord, e);
                    failed.add(coord + " : " + e);
                    continue;
                }
                // Extras are gathered for every resolved artifact, dependencies included. They are
                // requested only after the result loop, one request each, against the same source
                // repository.
                List<ArtifactRequest> extras = new ArrayList<>();
                for (ArtifactResult artifactResult : result.getArtifactResults()) {
                    if (artifactResult.isResolved()) {
                        Artifact artifact = artifactResult.getArtifact();
                        retrieved.add(artifact.toString());
                        if (sources) {
                            extras.add(new ArtifactRequest(new DefaultArtifact(artifact.getGroupId(), artifact.getArtifactId(), "sources", "jar", artifact.getVersion()), List.of(source), null));
                        }
                        if (javadoc) {
                            extras.add(new ArtifactRequest(new DefaultArtifact(artifact.getGroupId(), artifact.getArtifactId(), "javadoc", "jar", artifact.getVersion()), List.of(source), null));
                        }
                    }
                }
                for (ArtifactRequest request : extras) {
                    try {
                        retrieved.add(system.resolveArtifact(session, request).getArtifact().toString());
                    } catch (Exception e) {
                        failed.add(request.getArtifact() + " : " + e.getMessage());
                    }
                }
            }
        } finally {
            system.shutdown();
        }
    }

    /**
     * Returns the count, then each entry on its own indented line.
     */
    public String listSucessfulRetrievals() {
        return "Successful retrievals: " + retrieved.size() + listing(retrieved);
    }

    public String listFailedTransfers() {
        return "Failed retrievals: " + failed.size() + listing(failed);
    }

    public boolean hasFailures() {
        return !failed.isEmpty();
    }

    public String getFailureMessage() {
        return "Retrieval failed for " + failed.size() + " artifact(s)." + listing(failed);
    }

    /**
     * Puts a newline and two spaces before each item, so [a, b] gives two indented lines after the
     * heading, and an empty list gives an empty string. It is package-private so that
     * RepositoryDeployer formats its lists the same way.
     */
    static String listing(List<String> items) {
        StringBuilder builder = new StringBuilder();
        items.forEach(item -> builder.append("\n  ").append(item));
        return builder.toString();
    }

    /**
     * The Maven 3 supplier with the JDK http transport added; it takes precedence over the Apache
     * one by its higher priority.
     */
    static RepositorySystem newRepositorySystem() {
        // An anonymous subclass overrides only the transporter map, and get() then builds the
        // whole system with it.
        return new RepositorySystemSupplier() {
            @Override
            protected Map<String, TransporterFactory> createTransporterFactories() {
                Map<String, TransporterFactory> factories = super.createTransporterFactories();
                factories.put(JdkTransporterFactory.NAME, new JdkTransporterFactory(getChecksumExtractor(), getPathProcessor()));
                return factories;
            }
        }.get();
    }

    /**
     * Returns the builder unbuilt so callers can add settings first, as retrieve adds its
     * dependency selector. With the cache as local repository base, resolved files are stored
     * there in the standard layout that RepositoryDeployer walks.
     */
    static RepositorySystemSession.SessionBuilder newSession(RepositorySystem system, File localRepository) {
        return new SessionBuilderSupplier(system).get().withLocalRepositoryBaseDirectories(localRepository.toPath());
    }

    /**
     * User and password apply when a user is given; for http(s) URLs the standard http.proxyHost,
     * http.proxyPort, http.proxyUser and http.proxyPassword system properties (https.* for https)
     * set the proxy.
     */
    static RemoteRepository remoteRepository(String id, String url, String user, String pass) {
        // The id names the repository within the session, and "default" selects the standard Maven
        // layout.
        RemoteRepository.Builder builder = new RemoteRepository.Builder(id, "default", url);
        // With a null user no authentication is attached. When a user is given, pass may still be
        // null.
        if (user != null) {
            builder.setAuthentication(new AuthenticationBuilder().addUsername(user).addPassword(pass).build());
        }
        // Any URL that does not start with https reads the http.* properties. The proxy is set
        // only for URLs that start with http, so file: URLs never get one.
        String scheme = url.startsWith("https") ? "https" : "http";
        String proxyHost = System.getProperty(scheme + ".proxyHost");
        if (url.startsWith("http") && proxyHost != null) {
            String proxyUser = System.getProperty(scheme + ".proxyUser");
            builder.setProxy(new Proxy(Proxy.TYPE_HTTP, proxyHost,
                    Integer.parseInt(System.getProperty(scheme + ".proxyPort", "80")),
                    proxyUser == null ? null : new AuthenticationBuilder().addUsername(proxyUser)
                            .addPassword(System.getProperty(scheme + ".proxyPassword")).build()));
        }
        return builder.build();
    }
}
