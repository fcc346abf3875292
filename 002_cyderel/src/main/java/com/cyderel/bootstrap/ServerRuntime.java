/*
 * Holds what startup builds: the HTTP server, thread pool, ranger and environment. Constructors
 * chain to the three-argument one, leave any part not passed as null and always leave the
 * environment null. Bootstrap code fills in the server and environment later through
 * package-private setters, which reject null.
 */
package com.cyderel.bootstrap;

import com.cyderel.cluster.Ranger;
import com.cyderel.cluster.Replicator;
import com.cyderel.common.lang.GlobalThreadpool;

import java.util.Objects;

public class ServerRuntime {

    private HttpServer httpServer;

    private GlobalThreadpool threadpool;

    private Ranger ranger;

    private Environment env;

    public ServerRuntime(GlobalThreadpool threadpool) {
        this(threadpool, null);
    }

    public ServerRuntime(GlobalThreadpool threadpool, Ranger ranger) {
        this(null, threadpool, ranger);
    }

    public ServerRuntime(HttpServer httpServer, GlobalThreadpool threadpool, Ranger ranger) {
        this.httpServer = httpServer;
        this.threadpool = threadpool;
        this.ranger = ranger;
    }

    void setHttpServer(HttpServer httpServer) {
        Objects.requireNonNull(httpServer, "http server instance is null");

        this.httpServer = httpServer;
    }

    void setEnvironment(Environment env) {
        Objects.requireNonNull(env, "env instance is null");

        this.env = env;
    }

    void setRanger(Ranger ranger) {
        this.ranger = ranger;
    }

    /**
     * Returns the static Ranger instance, not the ranger field, so the result does not depend on
     * which constructor was used.
     */
    public Replicator getClusterReplicator() {
        return Ranger.instance();
    }

    /**
     * Needs a non-null ranger; the one-argument constructor leaves it null until setRanger is
     * called.
     */
    public boolean isClustered() {
        return this.ranger.isClustered();
    }

    public HttpServer getHttpServer() {
        return httpServer;
    }

    public GlobalThreadpool getThreadpool() {
        return threadpool;
    }

    public Ranger getRanger() {
        return ranger;
    }

    public Environment getEnv() {
        return env;
    }

}
