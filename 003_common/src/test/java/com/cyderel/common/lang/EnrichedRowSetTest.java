package com.cyderel.common.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyderel.common.lang.EnrichedRowSet.ColumnType.DataType;

import org.junit.jupiter.api.Test;

class EnrichedRowSetTest {

    @Test
    void vendorSpecificTypeCodeMapsToOther() {
        // -155 is a vendor's own code (a zoned datetime) that java.sql.JDBCType does not list.
        assertEquals(DataType.OTHER, DataType.getDataType(-155));
    }
}
