/*
 * Wraps a DataGrid together with a row count and a list of column types, and passes column count,
 * header and row iteration through to that grid. The nested builder makes one either from a JDBC
 * ResultSet, reading types from its metadata and rows through DataGrid's builder, or by copying
 * every row of another EnrichedRowSet.
 */
package com.cyderel.common.lang;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EnrichedDataGrid implements EnrichedRowSet {


	/**
	 * Stored separately from the grid; both builder paths pass grid.getRowCount(), so it matches
	 * the rows they read.
	 */
	private int rowCount;
	private List<ColumnType> typeInfo;
	private DataGrid data;

	public EnrichedDataGrid(int rowCount, List<ColumnType> typeInfo, DataGrid data) {
		this.rowCount = rowCount;
		this.typeInfo = typeInfo;
		this.data = data;
	}

	@Override
	public int columnCount() {
		return data.columnCount();
	}

	@Override
	public RowIterator iterator() {
		return data.iterator();
	}

	@Override
	public String[] getHeader() {
		return data.getHeader();
	}

	/**
	 * The grid is held in memory, so there is nothing to release here.
	 */
	@Override
	public void close() throws Exception {
	}

	public static final EnrichedDataGrid empty() {
		// Type info is null rather than an empty list, so callers of getTypeInfo must handle null.
		return new EnrichedDataGrid(0, null, DataGrid.empty());
	}

	public static final EnrichedDataGridBuilder builder() {
		return new EnrichedDataGridBuilder();
	}

	@Override
	public int getRowCount() {
		return this.rowCount;
	}

	@Override
	public List<ColumnType> getTypeInfo() {
		return this.typeInfo;
	}

	public DataGrid getData() {
		return data;
	}

	public static class EnrichedDataGridBuilder implements QueryResultExtractor<EnrichedDataGrid> {

		@Override
		public EnrichedDataGrid extract(ResultSet rs) throws SQLException {
			ResultSetMetaData metaData = rs.getMetaData();
			List<ColumnType> columnTypes = getTypeInfo(metaData);
			DataGrid grid = DataGrid.builder().extract(rs);

			return new EnrichedDataGrid(grid.getRowCount(), columnTypes, grid);

		}


		/**
		 * Reads every row of an already extracted row set into a grid, keeping its types.
		 */
		public EnrichedDataGrid extract(EnrichedRowSet rowSet) throws SQLException {
			// Starts from an empty grid with the source's column count and header, then appends
			// rows while the iterator's next() returns true.
			DataGrid grid = new DataGrid(rowSet.columnCount(), rowSet.getHeader());
			RowIterator rows = rowSet.iterator();
			while (rows.next()) {
				grid.addDataRow(rows.row());
			}
			// The column types are taken unchanged from the source row set.
			return new EnrichedDataGrid(grid.getRowCount(), rowSet.getTypeInfo(), grid);
		}

		protected List<ColumnType> getTypeInfo(ResultSetMetaData meta) throws SQLException {
			int colCount = meta.getColumnCount();
			List<ColumnType> ctypes = new ArrayList<>();
			for (int i = 0; i < colCount; i++) {
				// JDBC columns are numbered from 1, hence i + 1; the label includes any SQL alias,
				// so "SELECT id AS key" yields "key".
				ctypes.add(new ColumnType(meta.getColumnLabel(i + 1), ColumnType.DataType.getDataType(meta.getColumnType(i + 1))));
			}
			return ctypes;
		}

	}


}
