/*
 * Marker type for signal triggers; it declares no methods.
 */
package com.cyderel.signal;

public interface Trigger {
}
