/*
 * Runs the startup sequence that concrete bootstraps inherit: it registers the JVM shutdown hook,
 * loads configuration from the environment's conf directory, loads the persistence service in
 * non-clustered mode, and returns a ServerRuntime backed by the global thread pool. The two
 * loading steps are protected, so subclasses can replace them, and ClusterBootstrap wraps
 * bootstrap to attach its cluster manager afterwards. Sequence maps the -bootseq launch argument
 * to a constant.
 */
package com.cyderel.bootstrap;

import com.cyderel.common.CyderelShutdownHook;
import com.cyderel.common.Terminal;
import com.cyderel.common.config.Configuration;
import com.cyderel.common.config.ConfigurationLoadException;
import com.cyderel.common.lang.GlobalThreadpool;
import com.cyderel.common.util.StringUtil;
import com.cyderel.persistence.PersistenceServiceException;
import com.cyderel.persistence.PersistenceServiceFactory;

import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseBootstrap implements Bootstrap {

private static final Logger LOGGER = LoggerFactory.getLogger(BaseBootstrap.class);

public ServerRuntime bootstrap(Environment env, Terminal terminal, String[] args) throws StartupException {
// The null check sits outside the try, so a missing environment surfaces as NullPointerException
// rather than StartupException.
Objects.requireNonNull(env, "Environment is null");

try {
    LOGGER.info("Initiating bootstrap sequence");

    LOGGER.info("Adding JVM shutdown hook");
    Runtime.getRuntime().addShutdownHook(CyderelShutdownHook.getInstance());
    loadConfigurations(env.getConfDir());

    loadPersistenceService(false);

    return new ServerRuntime(GlobalThreadpool.instance());
} catch(Throwable t) {
    LOGGER.error("Exception caught during bootstrap", t);
 // Any failure, whether from the hook or from either loader, is logged and wrapped, so callers
 // only see StartupException.
 throw  new StartupException(t);
}
} 

protected void loadConfigurations(Path confDir) throws ConfigurationLoadException {
   Configuration.loadConfigurations(confDir);
}

protected void loadPersistenceService(boolean clustered) throws PersistenceServiceException {
    PersistenceServiceFactory.loadPersistenceService(clustered);
}


/**
 * No-op by default; Cyderel calls it after the runtime is marked ready.
 */
public void postProcess() throws StartupException {}

public boolean verifyInstallationDirStructure() { return true; }
public boolean verifyLog4jConfigurationExist() { return true; }
public boolean verifyConfigurationFilesExist() { return true; }



public enum Sequence {
HTTP,CLUSTER,SERVER,EXPERIMENTAL;

public static Sequence from(String val) {
 for(Sequence v: values()) {
    if(StringUtil.safeEquals(val, v.name(), false)) return v;
 }
 // A value that matches no constant, such as an unrecognised -bootseq value, ends in
 // IllegalArgumentException and gets no default.
 throw new IllegalArgumentException("Unsupported bootstrap sequence:"+val);
}

}

}
