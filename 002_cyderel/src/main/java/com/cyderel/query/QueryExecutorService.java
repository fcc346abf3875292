/*
 * Process-wide thread pool for query tasks, created eagerly as a singleton when the class loads.
 * Its sizes and keep-alive come from Configuration, with the constants below as fallbacks. Callers
 * submit Callables or Runnables and get Futures back, and shutdown stops intake for the whole
 * process.
 */
package com.cyderel.query;

import com.cyderel.common.config.ConfigKeys;
import com.cyderel.common.config.Configuration;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryExecutorService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(QueryExecutorService.class);

    private static final int CORE_POOL_SIZE = 100;
    
    private static final int MAX_POOL_SIZE = 300;
    
    /**
     * 1,800,000 ms is 30 minutes; only threads above the core count time out, because core thread
     * timeout is not enabled.
     */
    private static final long KEEP_ALIVE_MILLIS = 1800000l;

    private ExecutorService executor;

    private static final QueryExecutorService instance = new QueryExecutorService();

    public static final QueryExecutorService instance(){
        return instance;
    }

    private QueryExecutorService() {
        LOGGER.info("Instantiating QueryExecutor Service");
        int core = Configuration.instance().getInt(ConfigKeys.QUERY_EXECUTOR_CORE_POOL_SIZE, CORE_POOL_SIZE);
        int max = Configuration.instance().getInt(ConfigKeys.QUERY_EXECUTOR_MAX_POOL_SIZE, MAX_POOL_SIZE);
        long keepAlive = Configuration.instance().getLong(ConfigKeys.QUERY_EXECUTOR_KEEP_ALIVE_MILLIS, KEEP_ALIVE_MILLIS);
        // A SynchronousQueue holds no tasks, so each submit needs a free or new thread. With the
        // defaults, up to 300 tasks run at once, and a 301st concurrent submit is refused with
        // RejectedExecutionException under the default handler.
        this.executor = new ThreadPoolExecutor(
            core, 
            max, 
            keepAlive, TimeUnit.MILLISECONDS, 
            new SynchronousQueue<Runnable>()); 

        LOGGER.info("Query executor has been initialized with core {}, max {} and KeepAlive {}", core, max, keepAlive);
            
    }

    public <V> Future<V> submit(Callable<V> task) {
        return executor.submit(task);
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    /**
     * Stops accepting tasks and lets running ones finish, without waiting for them; later submits
     * are rejected.
     */
    public void shutdown() {
        LOGGER.info("Shutting down Query Executor Service");
        executor.shutdown();   
    }


}
