package com.cyderel.common.lang;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Turns a JDBC result set into T.
 */
public interface QueryResultExtractor<T> {

    T extract(ResultSet rs) throws SQLException;

    /**
     * The column labels of the result, in column order.
     */
    default String[] headers(ResultSetMetaData meta) throws SQLException {
        String[] header = new String[meta.getColumnCount()];
        for (int i = 0; i < header.length; i++) {
            header[i] = meta.getColumnLabel(i + 1);
        }
        return header;
    }
}
