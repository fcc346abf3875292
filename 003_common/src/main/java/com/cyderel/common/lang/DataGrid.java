/*
 * Holds a table of values in memory as a list of fixed-size row blocks, 50 rows each by default,
 * so growing adds a block instead of copying existing rows. Rows go in whole through addDataRow or
 * cell by cell through addCell, which the ResultSet builder uses; rowPointer and colPointer mark
 * the next free slot in the last block. GridRowIterator walks the blocks in order and uses
 * rowPointer to stop at the last filled row, and Jackson writes the grid through
 * DataGridSerializer.
 */
package com.cyderel.common.lang;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@JsonSerialize(using = DataGridSerializer.class)
public class DataGrid implements RowSet {

    public static final int SEGMENT_SIZE = 50;

    private String[] header;

    private final int columnCount;

    /**
     * Next free row in the last segment; it reaches segmentSize when that segment is full and
     * resets to 0 when the next write opens a new one.
     */
    private int rowPointer = 0;

    private int rowCount = 0;

    /**
     * Next cell of the row being filled by addCell; addDataRow does not use it.
     */
    private int colPointer = 0;

    private int segmentSize;

    private List<Object[][]> segments;

    public DataGrid(int cols, String[] header) {
        this(cols, SEGMENT_SIZE, header);
    }

    /**
     * header needs at least cols entries; only the first cols are copied, so later changes to the
     * caller's array do not reach the grid. With cols 0 no segment is created and header is never
     * read, which lets empty() pass null.
     */
    public DataGrid(int cols, int segmentSize, String[] header) {
        this.columnCount = cols;
        this.segmentSize = segmentSize;
        this.header = new String[cols];
        this.segments = new ArrayList<>();
        if (cols > 0) {
            this.segments.add(new Object[this.segmentSize][cols]);
        }

        if (this.header.length != this.columnCount) {
            throw new RuntimeException("Grid Header is not complete");
        }

        for (int i = 0; i < this.header.length; i++) {
            this.header[i] = header[i];
        }
    }

    public void addDataRow(Object[] row) {
        // A new segment opens only when the next row arrives, so a full segment stays last until
        // then.
        if (this.rowPointer > (this.segmentSize - 1)) {
            this.segments.add(new Object[this.segmentSize][this.columnCount]);
            this.rowPointer = 0;
        }
        // Copies exactly columnCount values: a shorter row throws ArrayIndexOutOfBoundsException
        // and extra values are dropped. An empty array stores nothing yet still counts toward
        // rowCount.
        if (row.length > 0) {
            System.arraycopy(row, 0, this.getLastSegment()[this.rowPointer], 0, this.columnCount);
            this.rowPointer++;
        }
        this.rowCount++;
    }

    public void addCell(Object object) {
        // With segmentSize 50 and 3 columns, cells 1 to 150 fill segment 0 and cell 151 opens
        // segment 1 at row 0, column 0.
        if (this.rowPointer > (this.segmentSize - 1)) {
            this.segments.add(new Object[this.segmentSize][this.columnCount]);
            this.rowPointer = 0;
            this.colPointer = 0;
        }
        this.getLastSegment()[this.rowPointer][this.colPointer] = object;
        this.colPointer++;
        // A row counts only once its last cell is written, so a half-filled row is not in
        // rowCount.
        if (this.colPointer > (this.columnCount - 1)) {
            this.rowCount++;
            this.colPointer = 0;
            this.rowPointer++;
        }
    }

    @Override
    public int columnCount() {
        return this.columnCount;
    }

    public String[] getHeader() {
        return header;
    }

    public String getColumnHeader(int index) {
        return header[index];
    }

    /**
     * True when nothing has been written past the start of the first segment; a zero-column grid,
     * which has no segments, is always empty.
     */
    public boolean isEmpty() {
        return this.rowPointer == 0 && this.colPointer == 0 && segments.size() <= 1;
    }

    private Object[][] getLastSegment() {
        return this.segments.get(this.segments.size() - 1);
    }

    @Override
    public RowIterator iterator() {
        return new GridRowIterator();
    }

    public static final DataGrid empty() {
        return new DataGrid(0, null);
    }

    public static final DataGridBuilder builder() {
        return new DataGridBuilder();
    }

    public int getRowCount() {
        return rowCount;
    }

    public class GridRowIterator implements RowIterator {
        private int sPointer = -1;

        private int rPointer = -1;

        public Object[] row() {
            // Returns the stored array itself, so changes to it alter the grid.
            return DataGrid.this.segments.get(sPointer)[rPointer];
        }

        /**
         * With segmentSize 50 and 120 rows: segments 0 and 1 yield all 50 rows each; in segment 2,
         * where rowPointer is 20, rows 0 to 19 yield true and the step to 20 returns false, 120
         * rows in all.
         */
        public boolean next() {
            if (DataGrid.this.isEmpty()) {
                return false;
            }
            if (this.sPointer == -1) {
                this.sPointer++;
                this.rPointer++;
                return true;
            }

            // Segments before the last are full, so every one of their rows is returned.
            if (this.sPointer < DataGrid.this.segments.size() - 1) {
                if (this.rPointer < DataGrid.this.segmentSize - 1) {
                    this.rPointer++;
                    return true;
                } else {
                    this.sPointer++;
                    this.rPointer = 0;
                    return true;
                }
            } else {
                if (this.rPointer < DataGrid.this.segmentSize - 1) {
                    // rowPointer between 1 and segmentSize - 1 means the last segment is partly
                    // filled, so iteration stops at that row index.
                    if (DataGrid.this.rowPointer > 0
                            && DataGrid.this.rowPointer <= DataGrid.this.segmentSize - 1) {
                        this.rPointer++;
                        return rPointer < DataGrid.this.rowPointer;
                    } else {
                        // A full last segment, with rowPointer equal to segmentSize, takes this
                        // branch and returns every row.
                        this.rPointer++;
                        return true;
                    }
                } else {
                    // Past the last row of the last segment, next keeps returning false.
                    return false;
                }
            }
        }
    }

    public static class DataGridBuilder implements QueryResultExtractor<DataGrid> {

        @Override
        public DataGrid extract(ResultSet rs) throws SQLException {

            int colCount = rs.getMetaData().getColumnCount();
            String[] header = new String[colCount];
            for (int i = 0; i < colCount; i++) {
                header[i] = rs.getMetaData().getColumnLabel(i + 1);
            }
            DataGrid grid = new DataGrid(colCount, header);
            while (rs.next()) {
                // Values enter through addCell, so each row completes after colCount cells and
                // rowCount grows by one per result row.
                for (int i = 1; i <= colCount; i++) {
                    grid.addCell(rs.getObject(i));
                }
            }
            return grid;
        }
    }
}
