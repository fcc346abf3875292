/*
 * Provides the one shared validator for email actions, created on first request. instance() is
 * synchronized so concurrent first calls still get one object.
 */
package com.cyderel.signal;

import com.cyderel.common.validation.ValidationReport;

public class EmailActionValidator implements ActionValidator<EmailAction> {

    private static EmailActionValidator instance;

    private EmailActionValidator() {
    }

    public synchronized static EmailActionValidator instance() {
        if (instance == null) {
            instance = new EmailActionValidator();
        }
        return instance;
    }

    @Override
    public ValidationReport validate(EmailAction entity, Void context) {
        return null;
    }
}
