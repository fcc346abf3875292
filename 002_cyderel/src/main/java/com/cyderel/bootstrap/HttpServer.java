/*
 * Wraps an embedded Jetty server that hosts a Jersey application next to static UI files. The
 * constructor only reads settings (UI directory, HTTP port and optional HTTPS port), and nothing
 * binds until start. start builds the Jersey container, replaces the server's connectors with an
 * HTTP one plus an optional HTTPS one, and puts a static-resource handler in front of the Jersey
 * handler. The started flag blocks a second start and gates getServerInfo, and close stops the
 * server and clears the flag. join and destroy need start to have created the server first.
 */
package com.cyderel.bootstrap;

import com.cyderel.common.config.ConfigKeys;
import com.cyderel.common.config.Configuration;
import com.cyderel.datasource.connection.KeystoreProvider;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.jetty.JettyHttpContainer;
import org.glassfish.jersey.jetty.JettyHttpContainerFactory;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports only Jetty. Can be enhanced to support other physical servers.
 */
public class HttpServer implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpServer.class);

    /**
     * Used when the HTTP port key is absent; the HTTPS fallback applies only when the HTTPS
     * connector is switched on.
     */
    public static final int DEFAULT_HTTP_PORT = 80;
    static final int DEFAULT_HTTPS_PORT = 443;
    static final String HTTP_SCHEME = "http";
    static final String HTTPS_SCHEME = "https";

    /** Configuration of application */
    private final Configuration configuration;

    /** Resource container */
    private final ResourceConfig resourceConfig;

    /** Jetty Server instance */
    private Server server;

    /** Http port to bind */
    private final int httpPort;

    /** Https port to bind */
    private int httpsPort;

    /** true if https connector enabled, false otherwise(default) */
    private boolean httpsConnectorEnabled;

    /** Base directory which holds static ui resources * */
    private final String uiBaseDir;

    /** true if server is running, false otherwise */
    private volatile boolean started;

    /** true if https self signed certificate supported false otherwise * */
    private boolean isSelfSignCert = false;

    /**
     * Fails fast on any null argument. With HTTPS off, httpsPort keeps its default of 0 and
     * httpsConnectorEnabled stays false.
     */
    public HttpServer(Environment env, Configuration configuration, ResourceConfig resourceConfig) {
        Objects.requireNonNull(env, "environment is null");
        Objects.requireNonNull(configuration, "configuration is null");
        Objects.requireNonNull(resourceConfig, "ResourceConfig is null");

        this.configuration = configuration;

        this.resourceConfig = resourceConfig;

        // Defaults to the ui folder under the home directory; for example, home /opt/app gives
        // /opt/app/ui on Unix.
        this.uiBaseDir = this.configuration.getString(ConfigKeys.HTTP_SERVER_UI_BASE_DIR,
                env.getCyderelHomeDir() + File.separator + "ui");
        LOGGER.debug("UI Base dir: {}", uiBaseDir);

        this.httpPort = this.configuration.getInt(ConfigKeys.HTTP_SERVER_HTTP_PORT, HttpServer.DEFAULT_HTTP_PORT);
        // The value is cast directly, so the key must hold a Boolean; a missing key gives null,
        // which counts as disabled.
        Boolean isSSLEnabled = (Boolean) this.configuration.get(ConfigKeys.HTTP_SERVER_HTTPS_CONNECTOR);
        if (null != isSSLEnabled && isSSLEnabled) {
            this.httpsConnectorEnabled = true;
            this.httpsPort = this.configuration.getInt(ConfigKeys.HTTP_SERVER_HTTPS_PORT,
                    HttpServer.DEFAULT_HTTPS_PORT);
        }
    }

    /**
     * Starts the HTTP server
     *
     * @throws Exception if the server fails to start
     */
    synchronized void start() throws Exception {
        // The flag is set before any setup work, so a repeated call only logs and returns;
        // synchronized keeps two threads from both passing this check.
        if (this.started) {
            LOGGER.error("Http server is already running");
            return;
        }
        this.started = true;

        // This URI only seeds the server Jersey creates; the connectors that addConnectors
        // installs later set no host of their own.
        URI uri = prepareUrl(HTTP_SCHEME, this.httpPort);
        SslContextFactory.Server sslContextFactory = null;
        if (this.httpsConnectorEnabled) {
            uri = prepareUrl(HTTPS_SCHEME, this.httpsPort);
            // Configure SSL encryption
            sslContextFactory = new SslContextFactory.Server();

            // A null path aborts startup rather than starting HTTPS without a key.
            String keystorePath = KeystoreProvider.getKeystorePath();
            if (keystorePath == null) {
                throw new HttpServerStartupException("No Keystore found, Please setup keystore or disable SSL");
            }

            sslContextFactory.setKeyStorePath(keystorePath);
            String password = KeystoreProvider.getKeystorePassword();
            sslContextFactory.setKeyStorePassword(password);
            sslContextFactory.setKeyManagerPassword(password);

            // This is read before addConnectors runs, because prepareHttpsConfig checks
            // isSelfSignCert when it builds the HTTPS connector.
            Boolean selfSignedCerts = (Boolean) configuration.get("http-server.connector.https.self-signed-certs");
            this.isSelfSignCert = null != selfSignedCerts && selfSignedCerts;
            if (this.isSelfSignCert) {
                sslContextFactory.setSniRequired(false);
                sslContextFactory.setRenegotiationAllowed(false);
            }
        }

        // Deploy application
        JettyHttpContainer container = ContainerFactory
                .createContainer(JettyHttpContainer.class, this.resourceConfig);
        // The final false keeps Jersey from starting the server, so connectors and handlers can be
        // set first.
        this.server = JettyHttpContainerFactory.createServer(uri, sslContextFactory, container, false);

        // Directory listing is off, and a directory request is redirected to its index.html or
        // index.htm.
        ResourceHandler resourceHandler = new ResourceHandler();
        resourceHandler.setWelcomeFiles(new String[] { "index.html", "index.htm" });
        resourceHandler.setResourceBase(this.uiBaseDir);
        resourceHandler.setDirAllowed(false);
        resourceHandler.setRedirectWelcome(true);
        resourceHandler.setDirectoriesListed(false);

        addConnectors(sslContextFactory);

        HandlerList handlers = new HandlerList();
        // HandlerList tries handlers in turn until one marks the request handled. The static
        // wrapper sees every request first, and only /api/ paths reach the Jersey handler.
        handlers.setHandlers(new Handler[] { new ResourceHandlerWrapper(resourceHandler), this.server.getHandler() });
        this.server.setHandler(handlers);
        this.server.start();
    }

    /**
     * Adds the HTTP connector first and the HTTPS one second, then setConnectors replaces whatever
     * connectors the server already had. getServerInfo relies on the HTTP connector sitting at
     * index 0.
     */
    private void addConnectors(SslContextFactory.Server sslContextFactory) throws HttpServerStartupException {
        List<Connector> connectors = new ArrayList<>();

        connectors.add(addHttpConnector());
        if (this.httpsConnectorEnabled) {

            connectors.add(addHttpsConnector(sslContextFactory));
        }

        Connector[] connectorArray = new Connector[connectors.size()];

        IntStream.range(0, connectorArray.length).forEach(index -> connectorArray[index] = connectors.get(index));
        this.server.setConnectors(connectorArray);
    }

    /**
     * TLS is layered over plain HTTP: the SSL factory decrypts and hands the stream to the HTTP
     * factory named "http/1.1".
     */
    private Connector addHttpsConnector(SslContextFactory.Server sslContextFactory) {
        HttpConfiguration https = prepareHttpsConfig();

        ServerConnector sslConnector = new ServerConnector(this.server, new ConnectionFactory[] {
                new SslConnectionFactory(sslContextFactory, "http/1.1"),
                new HttpConnectionFactory(https) });

        sslConnector.setPort(this.httpsPort);
        return sslConnector;
    }

    /**
     * Accepts ports 1 through 65535; for example, 0 or 70000 throws HttpServerStartupException
     * before any connector is made.
     */
    Connector addHttpConnector() throws HttpServerStartupException {
        // configure HTTP connector
        if (this.httpPort <= 0 || this.httpPort > 65_535) {
            throw new HttpServerStartupException("Invalid httpPort value:" + this.httpPort);
        }
        HttpConfiguration http = prepareHttpConfig();
        ServerConnector connector = new ServerConnector(this.server);
        connector.addConnectionFactory(new HttpConnectionFactory(http));
        connector.setPort(this.httpPort);
        return connector;
    }

    /**
     * Advertises httpsPort and the https scheme as the secure target for requests on the plain
     * connector; when HTTPS is disabled, httpsPort is 0.
     */
    HttpConfiguration prepareHttpConfig() {
        HttpConfiguration httpConfig = new HttpConfiguration();
        httpConfig.addCustomizer(new SecureRequestCustomizer());
        httpConfig.setSecurePort(this.httpsPort);
        httpConfig.setSecureScheme(HTTPS_SCHEME);
        return httpConfig;
    }

    /**
     * With self-signed certificates the customizer's SNI host check is turned off, matching the
     * relaxed SNI setting on the SSL factory in start.
     */
    HttpConfiguration prepareHttpsConfig() {
        HttpConfiguration httpsConfig = new HttpConfiguration();
        SecureRequestCustomizer src = new SecureRequestCustomizer();
        if (isSelfSignCert) {
            src.setSniHostCheck(false);
        }
        httpsConfig.addCustomizer(src);
        return httpsConfig;
    }

    /**
     * Wait for server to shutdown
     *
     * @throws InterruptedException if thread interrupted
     */
    public void join() throws InterruptedException {
        this.server.join();
    }

    public void destroy() {
        this.server.destroy();
    }

    @Override
    public void close() throws Exception {
        // Stops before destroying, then clears started, so getServerInfo reports not running and a
        // later start builds a fresh server.
        this.server.stop();
        this.server.destroy();
        this.started = false;
    }

    /**
     * Returns Http[s] url to bind server
     *
     * @param scheme http or https
     * @param port port to bind
     * @return url on localhost with the given scheme and port
     */
    URI prepareUrl(String scheme, int port) {
        return URI.create(scheme + "://localhost:" + port);
    }

    /**
     * Returns http server info like host name, port to caller
     *
     * @return http server info
     */
    public HttpServerInfo getServerInfo() {
        if (null != this.server && this.started) {
            // The first connector is always the HTTP one, so the port reported is the HTTP port
            // even when HTTPS is on.
            ServerConnector connector = (ServerConnector) this.server.getConnectors()[0];
            String host = connector.getHost();
            // The connector sets no host, so the machine's host name is looked up, with
            // UnknownHost as the fallback.
            if (null == host) {
                try {
                    host = InetAddress.getLocalHost().getHostName();
                } catch (UnknownHostException e) {
                    LOGGER.error("Unable to get host name");
                    host = "UnknownHost";
                }
            }
            int port = connector.getLocalPort();
            return HttpServerInfo.builder().host(host).port(port).build();
        }
        LOGGER.error("Http server not running, Don't have server info");
        throw new ServerNotReadyException("Http server not running");
    }
}
