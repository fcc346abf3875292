/*
 * Checks that a signal's fetch command has text and reports FETCH_COMMAND_MISSING otherwise,
 * through one shared, lazily created instance.
 */
package com.cyderel.signal;

import com.cyderel.common.util.StringUtil;
import com.cyderel.common.validation.ValidationReport;
import com.cyderel.common.validation.ValidationResultItem;
import com.cyderel.common.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchCommandValidator implements Validator<FetchCommand, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(FetchCommandValidator.class);

    private static FetchCommandValidator instance;

    private FetchCommandValidator() {
    }

    public synchronized static FetchCommandValidator instance() {
        if (instance == null) {
            instance = new FetchCommandValidator();
        }
        return instance;
    }

    @Override
    public ValidationReport validate(FetchCommand fetch, Void context) {
        ValidationReport report = new ValidationReport();
        String command = fetch.getCommand();
        if (StringUtil.isBlank(command)) {
            LOGGER.error("FetchCommand is missing in Signal");
            report.addItem(new ValidationResultItem(SignalDataValidator.SignalValidationCode.FETCH_COMMAND_MISSING, "Signal fetch command not available"));
        }
        return report;
    }
}
