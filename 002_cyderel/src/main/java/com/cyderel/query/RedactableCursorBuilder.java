package com.cyderel.query;

import com.cyderel.common.lang.Cursor;
import com.cyderel.common.lang.EnrichedRowSet;
import com.cyderel.common.lang.QueryResultExtractor;
import com.cyderel.query.security.ColumnValueRedactor;
import com.cyderel.query.security.RedactionIndex;
import com.cyderel.query.security.References;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Wraps a result set in a Cursor and, when a redaction index is given, masks cell values through a
 * ColumnValueRedactor as they are read.
 */
public class RedactableCursorBuilder implements QueryResultExtractor<EnrichedRowSet> {

    private RedactionIndex index;

    private References refs;

    private AutoCloseable context;

    public RedactableCursorBuilder(RedactionIndex index, References refs, AutoCloseable context) {
        this.index = index;
        this.refs = refs;
        this.context = context;
    }

    @Override
    public Cursor extract(ResultSet rs) throws SQLException {

        // A null index, or null refs (a lone DESCRIBE, whose rows hold no table data), means no
        // masking: the cursor gets no value mapper and cells come back as read.
        if (this.index != null && this.refs != null) {

            // Identify any fields that need redaction
            ResultSetMetaData metaData = rs.getMetaData();
            // The redactor is built per result set from its column metadata, so masking follows
            // the columns of this query.
            ColumnValueRedactor redactor = new ColumnValueRedactor(headers(metaData), this.refs, this.index);

            return new Cursor(rs, context, redactor::maskCellValue);
        }

        return new Cursor(rs, this.context, null);
    }

}
