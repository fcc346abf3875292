/*
 * Startup contract: bootstrap builds the ServerRuntime, and postProcess runs after Cyderel marks
 * that runtime ready.
 */
package com.cyderel.bootstrap;

import com.cyderel.common.Terminal;

public interface Bootstrap {

public ServerRuntime bootstrap(Environment environment,Terminal terminal, String[] args) throws StartupException;
public void postProcess() throws StartupException;

}
