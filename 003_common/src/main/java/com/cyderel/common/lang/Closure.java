package com.cyderel.common.lang;

/**
 * Small piece of code which can be executed on demand immediately or at a later point of the task.
 */
@FunctionalInterface
public interface Closure {

    /**
     * Shared no-op for places that require a Closure but have nothing to run.
     */
    public static Closure DO_NOTHING = new Closure() {

        @Override
        public void execute() {
        }
    };

    public void execute();
}
