/*
 * Checks a whole signal and collects every problem into one ValidationReport, rather than stopping
 * at the first. The fetch command is always checked, and each configured action is checked by the
 * validator its type selects. The stopcock and transformation are checked only when they carry a
 * non-blank condition or script. Sub-reports are merged in that order.
 */
package com.cyderel.signal;

import com.cyderel.common.util.StringUtil;
import com.cyderel.common.validation.ValidationCode;
import com.cyderel.common.validation.ValidationReport;
import com.cyderel.common.validation.ValidationResultItem;
import com.cyderel.common.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalDataValidator implements Validator<Signal, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignalDataValidator.class);

    @Override
    public ValidationReport validate(Signal signal, Void context) {

        LOGGER.debug("Validating signal details {}", signal.getName());

        ValidationReport report = new ValidationReport();
        // Runs unconditionally, so a signal whose fetch is null fails inside FetchCommandValidator
        // rather than being reported.
        ValidationReport fetchCommandValidation = FetchCommandValidator.instance().validate(signal.getFetch(), null);

        if (fetchCommandValidation != null) {
            report.merge(fetchCommandValidation);
        }

        // Both a null and an empty array count as no actions, giving one SIGNAL_ACTIONS_MISSING
        // item. With two email actions, the email validator runs twice and both reports are
        // merged.
        if (signal.getActions() != null && signal.getActions().length != 0) {
            for (SignalAction action : signal.getActions()) {
                ValidationReport actionCommandValidation = SignalActionValidatorFactory.getValidator(action.getType())
                        .validate(action, null);
                if (actionCommandValidation != null) {
                    report.merge(actionCommandValidation);
                }
            }
        } else {
            LOGGER.error("There are no actions configured for Signal: {}", signal);
            report.addItem(new ValidationResultItem(SignalValidationCode.SIGNAL_ACTIONS_MISSING, "Signal actions not available"));
        }

        // A stopcock with a blank condition is treated as absent and not validated.
        if (signal.getStopCock() != null && !StringUtil.isBlank(signal.getStopCock().getCondition())) {
            ValidationReport stopcockValidation = StopcockValidator.instance().validate(signal.getStopCock(), null);
            if (stopcockValidation != null) {
                report.merge(stopcockValidation);
            }
        }

        // Likewise, a blank transformation script skips transformation validation.
        if (signal.getTransformation() != null && !StringUtil.isBlank(signal.getTransformation().getScript())) {
            ValidationReport transformationValidation = TransformationValidator.instance().validate(signal.getTransformation(), null);
            if (transformationValidation != null) {
                report.merge(transformationValidation);
            }
        }

        return report;
    }

    /**
     * Codes shared by the signal validators. FetchCommandValidator also reports
     * FETCH_COMMAND_MISSING from here.
     */
    public enum SignalValidationCode implements ValidationCode {

        FETCH_COMMAND_MISSING,
        FETCH_COMMAND_TYPE_UNSUPPORTED,
        FETCH_COMMAND_NOT_CORRECT,
        STOPCOCK_CONDITION_NOT_CORRECT,
        TRANSFORMATION_SCRIPT_NOT_CORRECT,
        SIGNAL_ACTIONS_MISSING;
    }

}
