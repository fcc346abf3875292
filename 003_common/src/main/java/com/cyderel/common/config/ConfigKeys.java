/*
 * Holds the key strings that code passes to Configuration getters. Dotted keys have the form
 * Configuration builds by joining nested YAML section names with dots, so a key resolves from the
 * YAML only if its sections are nested the same way. PROP_CYDEREL_HOME has no dot and so can match
 * only a top-level YAML key or a value found outside the YAML.
 */
package com.cyderel.common.config;

public interface ConfigKeys {

    public static final String PROP_CYDEREL_HOME = "CYDEREL_HOME";

    /**
     * For example the YAML section persistence with child data-path is flattened to exactly this
     * key.
     */
    public static final String PROP_DATA_DIR = "persistence.data-path";
    public static final String HTTP_SERVER_HTTPS_CONNECTOR = "http-server.connector.https.enable";
    /**
     * Ports suit getInt, which accepts a YAML number or a quoted string such as "8080", since it
     * parses strings.
     */
    public static final String HTTP_SERVER_HTTP_PORT = "http-server.connector.http.port";
    public static final String HTTP_SERVER_HTTPS_PORT = "http-server.connector.https.port";
    public static final String HTTP_SERVER_UI_BASE_DIR = "http-server.ui-base-dir";

    public static final String PERSISTENCE_MAX_CONNECTION = "persistence.max-connection";

    // Distributed Cluster Configurations
    public static final String CLUSTER_NAME = "cluster.name";
    public static final String CLUSTER_TRANSPORT_PORT = "cluster.transport.port";
    public static final String TRANSPORT_BIND_ADDRESS = "cluster.transport.bind_address";
    public static final String CLUSTER_DISCO_TYPE = "cluster.discovery.type";
    public static final String CLUSTER_NODES = "cluster.discovery.nodes";
    /**
     * The -ms suffix puts the unit in the key: values are milliseconds, as for the request timeout
     * below.
     */
    public static final String REPLICATION_TIMEOUT = "cluster.replication.replication-timeout-ms";
    public static final String REPLICATION_REQUEST_TIMEOUT =
            "cluster.replication.request-timeout-ms";

    public static final String DATASOURCE_LAYOUT_CACHE_REFRESH_RATE =
            "jdbc.connection.layoutCache.refreshRate";
    public static final String SESSION_ARCHIVER_GRACE_PERIOD =
            "daemons.session-archiver.grace-period";

    public static final String GLOBAL_THREAD_POOL_CORE_POOL_SIZE =
            "thread-pool.global.task-runner.core";
    public static final String GLOBAL_THREAD_POOL_MAX_POOL_SIZE =
            "thread-pool.global.task-runner.max";
    public static final String GLOBAL_THREAD_POOL_KEEP_ALIVE_MILLIS =
            "thread-pool.global.task-runner.keep-alive";

    public static final String GLOBAL_SCHEDULED_THREAD_POOL_CORE =
            "thread-pool.global.scheduled-task-runner.core";

    /**
     * This and the next two constants hold the same strings as the three GLOBAL_THREAD_POOL
     * task-runner keys above, so each pair reads one and the same configured value.
     */
    public static final String QUERY_EXECUTOR_CORE_POOL_SIZE =
            "thread-pool.global.task-runner.core";
    public static final String QUERY_EXECUTOR_MAX_POOL_SIZE =
            "thread-pool.global.task-runner.max";

    public static final String QUERY_EXECUTOR_KEEP_ALIVE_MILLIS =
            "thread-pool.global.task-runner.keep-alive";


}
