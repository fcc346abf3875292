/*
 * Marks validators for one signal action type, which take no validation context.
 */
package com.cyderel.signal;

import com.cyderel.common.validation.Validator;

public interface ActionValidator<T extends SignalAction> extends Validator<T,Void> {
}
