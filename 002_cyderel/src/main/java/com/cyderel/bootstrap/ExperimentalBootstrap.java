package com.cyderel.bootstrap;

import com.cyderel.common.Terminal;
import com.cyderel.persistence.ops.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Special debug based bootstrap process
 */
public class ExperimentalBootstrap extends ServerBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExperimentalBootstrap.class);

    /**
     * Debug Based Bootstrap process
     *
     * @param env environment object
     * @param terminal terminal instance
     * @param args application arguments
     * @throws StartupException if server startup fails
     */
    @Override
    public ServerRuntime bootstrap(Environment env, Terminal terminal, String[] args) throws StartupException {
        // A StartupException from the chain passes through unchanged. Any other Throwable is
        // logged by message only and wrapped, so callers see one exception type.
        try {
            return super.bootstrap(env, terminal, args);
        } catch (StartupException se) {
            throw se;
        } catch (Throwable t) {
            LOGGER.error("Exception caught during server bootstrap:{}", t.getMessage());
            throw new StartupException(t);
        }
    }

    @Override
    public void postProcess() throws StartupException {
        try {
            // The parent logs and swallows its own PersistenceException. One from generateTestData
            // is wrapped here instead and stops startup.
            super.postProcess();
            //Generate some sample test data
            DatastoreStateInitializer.generateTestData();
        } catch (PersistenceException pe) {
            LOGGER.error("Exception caught during bootstrap postprocess:{}", pe.getMessage());
            throw new StartupException(pe);
        }
    }

}
