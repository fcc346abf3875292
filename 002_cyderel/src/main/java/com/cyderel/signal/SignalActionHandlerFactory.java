/*
 * Picks an action's handler by its type. EMAIL gives an EmailActionHandler, and any other type
 * gives null.
 */
package com.cyderel.signal;

import com.cyderel.scheduler.ErrorHandler;

public class SignalActionHandlerFactory {

    /**
     * action must not be null, because its type is read directly.
     */
    public static SignalActionHandler newSignalActionHandler(SignalAction action, ErrorHandler errorHandler) {
        if (action.getType() == SignalActionType.EMAIL) {
            return new EmailActionHandler((EmailAction) action, errorHandler);
        }
        return null;
    }

}
