package com.cyderel.common;

public interface Stoppable extends NameAware {

    /**
     * Called from CyderelShutdownHook.run; anything thrown here is logged there and not rethrown.
     */
    public void stop();
}
