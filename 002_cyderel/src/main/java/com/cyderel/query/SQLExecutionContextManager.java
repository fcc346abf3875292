/*
 * Keeps the live secure SQL execution contexts in one lazily created, process-wide cache. Contexts
 * are added to the cache as they are created. destroy takes a single context out of the cache and
 * tears it down. A ContextCleaner, scheduled on the global thread pool when the manager is first
 * created, removes the contexts idle past 30 minutes and destroys them.
 */
package com.cyderel.query;

import com.cyderel.common.lang.GenericObjectCache;
import com.cyderel.common.lang.GlobalThreadpool;
import com.cyderel.common.util.DateTimeUtil;
import com.cyderel.entity.datasource.Datasource;
import com.cyderel.entity.user.UserRef;

import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLExecutionContextManager extends GenericObjectCache<String, SecureSQLExecutionContext<?>> {


    private static final Logger LOGGER = LoggerFactory.getLogger(SQLExecutionContextManager.class);

    /** Duration after which a context is considered stale */
    private static final long EXPIRY_MILLS = Duration.ofMinutes(30).toMillis();

    /** Delay in minutes before checking for stale contexts */
    private static final long CONTEXT_CLEANER_FREQ = Duration.ofMinutes(10).toMinutes();

    /**
     * Set once by instance() and returned on every later call.
     */
    private static SQLExecutionContextManager instance;


    public static SQLExecutionContextManager instance() {

        // The outer check skips the lock once the manager exists. The inner check stops two
        // threads that both saw null from building two managers and scheduling two cleaners.
        if (instance == null) {
            synchronized (SQLExecutionContextManager.class) {

                if (instance == null) {

                    instance = new SQLExecutionContextManager();
                    LOGGER.info("Instantiated SQLExecutionContextManager");

                    LOGGER.info("Deploying context cleaner...");

                    // The inner-class instance is bound to this manager, so its remove call
                    // empties this cache.
                    GlobalThreadpool.instance().schedule(instance.new ContextCleaner(), CONTEXT_CLEANER_FREQ, TimeUnit.MINUTES);
                }
            }
        }

        return instance;
    }

    private SQLExecutionContextManager() {}


    /**
     * Each new context goes into the cache before it is returned, so get and the cleaner can reach
     * it.
     */
    public SecureSQLExecutionContext<?> newCachedContext(Datasource ds, UserRef userRef) {

        SecureSQLExecutionContext<?> ctx = new SecureSQLExecutionContext<>(ds, userRef);
        add(ctx);
        return ctx;
    }

    public SecureSQLExecutionContext<?> newCachedContext(String connectionId, Datasource ds, UserRef userRef) {

        SecureSQLExecutionContext<?> ctx = new SecureSQLExecutionContext<>(connectionId, ds, userRef);
        add(ctx);
        return ctx;
    }


    @Override
    public SecureSQLExecutionContext<?> get(String contextId) {
        return super.get(contextId);
    }

    /**
     * Searches the cache with predicate, passing a supplier that builds a new context from ds and
     * userRef.
     */
    public SecureSQLExecutionContext<?> get(Predicate<SecureSQLExecutionContext<?>> predicate, Datasource ds, UserRef userRef) {
        return super.get(predicate, () -> new SecureSQLExecutionContext<>(ds, userRef));
    }

    /**
     * Removes before destroying, so a context whose destroy throws is still out of the cache. The
     * result is true only when the context was found and destroyed without an exception; a missing
     * id or any exception gives false.
     */
    public boolean destroy(String contextId) {

        LOGGER.info("Destroying context:{}", contextId);

        try {

            SecureSQLExecutionContext<?> ctx = remove(contextId);
            if (ctx != null) {
                ctx.destroy();
                return true;
            } else {
                LOGGER.trace("Context {} not found in cache", contextId);
                return false;
            }

        } catch (Exception e) {
            LOGGER.warn("Exception caught while destroyingt context with id: {}", contextId, e);
            return false;
        }
    }


    class ContextCleaner implements Runnable {

        /**
         * Removes expired execution contexts from the cache and destroys them
         */
        @Override
        public void run() {

            LOGGER.debug("Starting context cleaner process");


            // Takes every expired context out of the cache in one call, then destroys each one
            // outside the cache.
            Collection<SecureSQLExecutionContext<?>> list = SQLExecutionContextManager.this.remove(this::isExpired);

            LOGGER.info("Found inactive contexts in cache: {}", list);

            if (!list.isEmpty()) {

                LOGGER.info("Expired execution contexts:{}", list);

                list.forEach(context -> { context.destroy(); });
            }

            LOGGER.debug("Finished execution context cleanup process");
        }

        boolean isExpired(SecureSQLExecutionContext<?> ctx) {
            // Strictly greater than 30 minutes. A getAtime value 31 minutes old gives 1,860,000 >
            // 1,800,000, so the context is expired; exactly 30 minutes is not.
            return (DateTimeUtil.epochMillsNow()  - ctx.getAtime()) > EXPIRY_MILLS;
        }

    }
}
