package com.cyderel.signal;

/**
 * A configured action. Its type selects both the handler and the validator.
 */
public interface SignalAction {

    SignalActionType getType();
    String getId();
}
