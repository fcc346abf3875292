/*
 * Supplies a name for an object; the shutdown hook writes it into its log lines for each
 * component.
 */
package com.cyderel.common;

public interface NameAware {

    public String getName();
}
