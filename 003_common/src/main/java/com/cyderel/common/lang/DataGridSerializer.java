/*
 * Writes a DataGrid as a JSON array holding one object per row, keyed by the grid's column
 * headers. Headers id and name with one row 1, "a" give [{"id":1,"name":"a"}], and an empty grid
 * gives [].
 */
package com.cyderel.common.lang;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.sql.SQLException;

public class DataGridSerializer extends StdSerializer<DataGrid> {

    private static final long serialVersionUID = -1968318437542406287L;

    public DataGridSerializer() {
        super(DataGrid.class);
    }

    /**
     * Each value goes through writeObjectField, so Jackson picks its serializer from the value's
     * runtime type.
     */
    @Override
    public void serialize(DataGrid grid, JsonGenerator gen, SerializerProvider provider)
            throws IOException {

        gen.writeStartArray();

        try {
            RowSet.RowIterator itr = grid.iterator();
            while (itr.next()) {
                gen.writeStartObject();
                Object[] row = itr.row();
                for (int i = 0; i < row.length; i++) {
                    // Key i is the header at position i; rows have columnCount cells, matching the
                    // header length.
                    gen.writeObjectField(grid.getColumnHeader(i), row[i]);
                }
                gen.writeEndObject();
            }
        } catch (SQLException e) {
            // RowIterator methods may declare SQLException; it is wrapped because serialize may
            // only throw IOException.
            throw new IOException(e);
        }
        gen.writeEndArray();
    }
}
