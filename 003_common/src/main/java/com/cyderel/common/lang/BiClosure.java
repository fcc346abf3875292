package com.cyderel.common.lang;

/**
 * Callbacks to run on success or on failure of an operation.
 */
public interface BiClosure {

    /**
     * Takes no arguments, so any outcome data must be held by the implementation.
     */
    public void success();

    public void failure();
}
