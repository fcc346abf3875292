/*
 * Lists the kinds of signal action; EMAIL is the only one.
 */
package com.cyderel.signal;

public enum SignalActionType {

    EMAIL;
}
