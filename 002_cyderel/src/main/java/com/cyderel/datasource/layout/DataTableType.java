/*
 * Maps each supported JDBC table-type string to a constant and back.
 */
package com.cyderel.datasource.layout;

import com.cyderel.common.util.StringUtil;

public enum DataTableType {
    TABLE("TABLE"),
    VIEW("VIEW"),
    /**
     * The stored string differs from the constant name, for example "SYSTEM TABLE" for
     * SYSTEM_TABLE, so lookups must go through val() and from.
     */
    SYSTEM_TABLE("SYSTEM TABLE"),
    GLOBAL_TEMPORARY("GLOBAL TEMPORARY"),
    LOCAL_TEMPORARY("LOCAL TEMPORARY"),
    SYNONYM("SYNONYM"),
    ALIAS("ALIAS");


    private String val;

    private DataTableType(String val) {
        this.val = val;
    }

    public String val() {
        return this.val;
    }

    /**
     * Scans every constant in declaration order and returns the first whose string matches;
     * unmatched input throws IllegalArgumentException.
     */
    public static DataTableType from(String val) {
        for (DataTableType t : DataTableType.values()) {
            if (StringUtil.safeEquals(t.val(), val)) {
                return t;
            }
        }
        throw new IllegalArgumentException("Table type '" + val + "' is not supported");
    }
}
