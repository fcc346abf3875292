package com.cyderel.signal;

import com.cyderel.common.lang.DataGrid;
import com.cyderel.scheduler.ErrorHandler;

import lombok.Data;

/**
 * Handles email actions. Instances come from SignalActionHandlerFactory for EMAIL actions.
 */
@Data
public class EmailActionHandler implements SignalActionHandler {

    private EmailAction emailAction;
    private ErrorHandler errorHandler;

    public EmailActionHandler(EmailAction emailAction, ErrorHandler errorHandler) {
        this.emailAction = emailAction;
        this.errorHandler = errorHandler;
    }

    /**
     * Consumer entry point that delegates to handleAction, so both calls behave the same.
     */
    @Override
    public void accept(DataGrid dataGrid) {
        handleAction(dataGrid);
    }

    @Override
    public void handleAction(DataGrid dataGrid) {
        //TODO implement Action Handler for Email
    }
}
