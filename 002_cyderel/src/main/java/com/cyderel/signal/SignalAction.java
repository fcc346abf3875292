package com.cyderel.signal;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A configured action. Its type selects both the handler and the validator, and tells Jackson the
 * class to read a stored action back as (EMAIL, the default, is EmailAction).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
        visible = true, defaultImpl = EmailAction.class)
@JsonSubTypes(@JsonSubTypes.Type(value = EmailAction.class, name = "EMAIL"))
public interface SignalAction {

    SignalActionType getType();
    String getId();
}
