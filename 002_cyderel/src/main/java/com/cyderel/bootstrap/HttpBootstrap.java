/*
 * Starts the HTTP application on top of the base bootstrap. It then builds and starts an
 * HttpServer for the web app, stores it in the runtime and deploys the session archiver. A
 * StartupException passes through unchanged; any other throwable is logged and wrapped.
 */
package com.cyderel.bootstrap;

import com.cyderel.common.Terminal;
import com.cyderel.common.config.Configuration;
import com.cyderel.daemon.UserSessionArchiver;
import com.cyderel.ext.realm.RealmFactory;
import com.cyderel.web.CyderelWebApp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bootstrap Class of HTTP App
 */
public class HttpBootstrap extends BaseBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpBootstrap.class);

    public HttpBootstrap() {
    }

    @Override
    public ServerRuntime bootstrap(Environment env, Terminal terminal, String[] args) throws StartupException {
        try {
            ServerRuntime runtime = super.bootstrap(env, terminal, args);

            // The return value is discarded; the call only makes sure the realm factory instance
            // exists before the HTTP server is started.
            RealmFactory.getInstance();

            // Deploy Server Containers
            HttpServer httpServer = new HttpServer(env, Configuration.instance(), new CyderelWebApp());
            httpServer.start();
            runtime.setHttpServer(httpServer);

            UserSessionArchiver.deploy();

            return runtime;
        } catch (StartupException se) {
            throw se;
        } catch (Throwable t) {
            LOGGER.error("Caught exception during startup:{}", t.getLocalizedMessage());
            throw new StartupException(t);
        }
    }
}
