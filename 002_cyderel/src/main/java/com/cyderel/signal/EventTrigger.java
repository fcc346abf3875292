/*
 * A Trigger implementation with no fields or methods of its own.
 */
package com.cyderel.signal;

public class EventTrigger implements Trigger {
}
