/*
 * Returns the shared validator for an action type, or null otherwise.
 */
package com.cyderel.signal;

public class SignalActionValidatorFactory {

    public static ActionValidator getValidator(SignalActionType actionType) {
        if (actionType == SignalActionType.EMAIL) {
            return EmailActionValidator.instance();
        }
        return null;
    }

}
