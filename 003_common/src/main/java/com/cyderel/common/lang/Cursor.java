/*
 * Wraps an open JDBC ResultSet so rows can be read one at a time together with column labels and
 * type info. The constructor reads labels and types from the metadata once; each iterator then
 * advances the same ResultSet, copies the current row into an Object array and, if given, passes
 * each cell through an override function. CursorBuilder carries the context and override into
 * extract, so query code builds a Cursor from a ResultSet alone. close only calls close on the
 * context.
 */
package com.cyderel.common.lang;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * A wrapper on result set to add the feature of iteration with meta data and cell override function
 * provided along with close function
 */
public class Cursor implements EnrichedRowSet {

    private final String[] header;

    private final ResultSet resultSet;

    /**
     * Receives the zero-based column index and the raw JDBC value and returns what goes into the
     * row, e.g. (i, v) -> v == null ? "" : v turns SQL NULLs into empty strings.
     */
    private BiFunction<Integer, Object, Object> cellOverrideFunction;

    private final int columnCount;

    /**
     * Counts row calls, so it is the number of rows read so far, not the result size, and is 0
     * before iteration.
     */
    private int rowCount;

    private List<ColumnType> typeInfo;

    private AutoCloseable context;

    public Cursor(ResultSet rs, AutoCloseable context) throws SQLException {
        this(rs, context, null);
    }

    public Cursor(ResultSet rs, AutoCloseable context,
            BiFunction<Integer, Object, Object> cellOverrideFunction) throws SQLException {
        Objects.requireNonNull(rs, "resultset is null");
        resultSet = rs;
        this.context = context;
        this.cellOverrideFunction = cellOverrideFunction;
        // JDBC columns are numbered from 1 while header is indexed from 0, so header[0] holds the
        // label of column 1.
        columnCount = rs.getMetaData().getColumnCount();
        this.header = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            this.header[i] = rs.getMetaData().getColumnLabel(i + 1);
        }
        this.typeInfo = generateColumnTypeInfo(rs.getMetaData());
    }

    /**
     * All iterators share the one ResultSet, so two iterators advance a single position and Cursor
     * offers no rewind.
     */
    @Override
    public RowSet.RowIterator iterator() {
        return new CursorRowIterator();
    }


    @Override
    public int columnCount() {
        return columnCount;
    }

    @Override
    public int getRowCount() {
        return this.rowCount;
    }

    /**
     * The builder refuses a null context, but a Cursor built directly with a null context fails
     * here with NullPointerException.
     */
    @Override
    public void close() throws Exception {
        this.context.close();
    }

    public static final CursorBuilder builder(AutoCloseable context) {
        return new CursorBuilder(context);
    }

    public static final CursorBuilder builder(AutoCloseable context,
            BiFunction<Integer, Object, Object> cellOverrideFunction) {
        return new CursorBuilder(context, cellOverrideFunction);
    }

    /**
     * Returns the internal array, so a caller's changes to it are seen by every later reader.
     */
    @Override
    public String[] getHeader() {
        return this.header;
    }

    @Override
    public List<ColumnType> getTypeInfo() {
        return typeInfo;
    }

    public class CursorRowIterator implements RowSet.RowIterator {

        /**
         * Must return true before row is called, since row reads whichever row the ResultSet is
         * positioned on.
         */
        @Override
        public boolean next() throws SQLException {
            return resultSet.next();
        }

        @Override
        public Object[] row() throws SQLException {
            Object[] values = new Object[columnCount];

            if (cellOverrideFunction != null) {
                for (int i = 1; i <= columnCount; i++) {
                    values[i - 1] =
                            cellOverrideFunction.apply(i - 1, resultSet.getObject(i));
                }
            } else {
                for (int i = 1; i <= columnCount; i++) {
                    values[i - 1] = resultSet.getObject(i);
                }
            }

            // Incremented per call, so calling row twice on one position counts that row twice.
            Cursor.this.rowCount++;

            return values;
        }

        /**
         * Goes through row, so it also adds to the row count.
         */
        public RowSet.Row cursorRow() throws SQLException {
            return new Row(header, row());
        }
    }

    /**
     * Each extract builds a new Cursor that shares this builder's context and override.
     */
    public static class CursorBuilder implements QueryResultExtractor<EnrichedRowSet> {

        private BiFunction<Integer, Object, Object> cellOverrideFunction;

        private AutoCloseable context;

        public CursorBuilder(AutoCloseable context) {
            this(context, null);
        }

        public CursorBuilder(AutoCloseable context,
                BiFunction<Integer, Object, Object> cellOverrideFunction) {
            Objects.requireNonNull(context, "jdbc context is null");
            this.cellOverrideFunction = cellOverrideFunction;
            this.context = context;
        }

        @Override
        public Cursor extract(ResultSet rs) throws SQLException {
            return new Cursor(rs, context, cellOverrideFunction);
        }
    }
}
