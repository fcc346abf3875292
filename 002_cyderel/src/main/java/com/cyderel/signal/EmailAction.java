package com.cyderel.signal;

import lombok.Data;

/**
 * Sends the signal's output by email. Arrives as JSON in the signal requests; the type is always
 * EMAIL unless the JSON sets it otherwise.
 */
@Data
public class EmailAction implements SignalAction {

    private String id;
    private SignalActionType type = SignalActionType.EMAIL;
    private String from;
    private String to;
    private String subject;
    private String body;
    private boolean attachOutput;
}
