/*
 * Keeps one process-wide list of Stoppable components and, when its run method executes, stops
 * them one by one in the order they were registered. A component whose stop throws is logged with
 * its name and skipped, so the remaining components are still stopped. The instance is reached
 * only through getInstance, since the constructor is private.
 */
package com.cyderel.common;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CyderelShutdownHook extends Thread {

    private static final Logger LOGGER = LoggerFactory.getLogger(CyderelShutdownHook.class);
    
    private final List<Stoppable> components = new ArrayList<>();
    
    private static final CyderelShutdownHook INSTANCE = new CyderelShutdownHook();
    public static CyderelShutdownHook getInstance() {
        return INSTANCE;
    }
    
    private CyderelShutdownHook() {
        
    }
    
    /**
     * No duplicate check: registering the same component twice makes run call its stop twice.
     */
    public void register(Stoppable stoppable) {
        components.add(stoppable);
    }
    
    @Override
    public void run() {
        
        LOGGER.info("------------------Executing Shutdown Hook------------------");
        
        // Throwable is caught, not just Exception, so even an Error from one component does not
        // end the loop.
        for(Stoppable component : components) {
            try {
                LOGGER.info("Shutting down {}", component.getName());
                component.stop();
            } catch(Throwable t) {
                LOGGER.warn("Failed to stop {} component", component.getName(), t);
            }
        }
        
        LOGGER.info("-------------Finished Executing Shutdown Hook-------------");
    }

    /**
     * Package-private membership test using equals over the registered list.
     */
    boolean hasComponent(Stoppable s) {
        return this.components.contains(s);
    }
}
