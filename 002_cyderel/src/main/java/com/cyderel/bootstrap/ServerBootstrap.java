/*
 * Runs full server startup on top of the cluster bootstrap. Once the parent returns the runtime,
 * it prepares the realm factory, then starts an HttpServer for the web app and records it in the
 * runtime. After that it deploys the session archiver and initialises the master scheduler. A
 * StartupException propagates as-is, and any other throwable is logged and wrapped.
 */
package com.cyderel.bootstrap;

import com.cyderel.common.Terminal;
import com.cyderel.common.config.Configuration;
import com.cyderel.daemon.UserSessionArchiver;
import com.cyderel.ext.realm.RealmFactory;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.scheduler.MasterScheduler;
import com.cyderel.web.CyderelWebApp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of the Server
 */
public class ServerBootstrap extends ClusterBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerBootstrap.class);

    /**
     * HTTP Server Bootstrap process
     *
     * @param env environment object
     * @param terminal terminal instance
     * @param args application arguments
     * @return ServerRuntime
     * @throws StartupException if server startup fails
     */
    @Override
    public ServerRuntime bootstrap(Environment env, Terminal terminal, String[] args) throws StartupException {
        try {
            ServerRuntime runtime = super.bootstrap(env, terminal, args);

            // Only the side effect of obtaining the instance is wanted; the result is discarded.
            RealmFactory.getInstance();

            // Deploy Server Containers
            HttpServer httpServer = new HttpServer(env, Configuration.instance(), new CyderelWebApp());
            httpServer.start();
            runtime.setHttpServer(httpServer);

            UserSessionArchiver.deploy();
            new MasterScheduler().afterPropertiesSet();

            return runtime;
        } catch (StartupException se) {
            throw se;
        } catch (Throwable t) {
            LOGGER.error("Exception caught during server startup:{}", t.getLocalizedMessage());
            throw new StartupException(t);
        }
    }

    @Override
    public void postProcess() throws StartupException {
        // A PersistenceException from the parent or from datastore initialisation is logged and
        // swallowed, so startup carries on; ExperimentalBootstrap turns it into a StartupException
        // instead.
        try {
            super.postProcess();
            //Initialize datastore state
            DatastoreStateInitializer.initialize();
        } catch (PersistenceException pe) {
            LOGGER.error("Unexpected exception caught", pe);
        }
    }
}
