/*
 * Row set interface that adds a row count, header and column types to RowSet and can be closed.
 * ColumnType pairs a column label with a DataType chosen from the JDBC type code, plus a coarser
 * DataType taken from that one. Through constructor arguments the enum folds the detailed types
 * into fewer: BIGDECIMAL, DOUBLE and FLOAT become DECIMAL, SHORT and LONG become INT, and each
 * other constant maps to itself.
 */
package com.cyderel.common.lang;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * EnrichedRowSet augments RowSet with meta information
 * such as {@link EnrichedRowSet#getHeader()} and {@link EnrichedRowSet#getTypeInfo()}. 
 */
public interface EnrichedRowSet extends RowSet,AutoCloseable {

	public int getRowCount();

	public List<ColumnType> getTypeInfo();

	public String[] getHeader();

	/**
	 * Same loop as EnrichedDataGridBuilder.getTypeInfo: 1-based JDBC column indexes and column
	 * labels, not names.
	 */
	default public List<ColumnType> generateColumnTypeInfo(ResultSetMetaData meta) throws SQLException {
		int colCount = meta.getColumnCount();
		List<ColumnType> ctypes = new ArrayList<>();
		for (int i = 0; i < colCount; i++) {
			ctypes.add(new ColumnType(meta.getColumnLabel(i + 1), ColumnType.DataType.getDataType(meta.getColumnType(i + 1))));
		}
		return ctypes;
	}

	class ColumnType {

		private final String columnName;

		/**
		 * Jackson skips this field, so serialized output carries only the coarse dataType.
		 */
		@JsonIgnore
		private final DataType javaDataType;

		private final DataType dataType;


		public ColumnType(String columnName, DataType javaDataType) {
			this.columnName = columnName;
			this.javaDataType = javaDataType;
			// A column of JDBC BIGINT arrives as LONG and gets INT here; a null type throws
			// NullPointerException.
			this.dataType = javaDataType.getJavaScriptDataType();
		}

		public String getColumnName() {
			return columnName;
		}

		public DataType getJavaDataType() {
			return javaDataType;
		}

		public DataType getDataType() {
			return dataType;
		}

		public enum DataType {
			/**
			 * A constant passed as an argument must be declared earlier in this list, since a
			 * later one would still be null when this constructor runs.
			 */
			STRING, INT, OBJECT, DECIMAL, BOOL, DATE, BIGDECIMAL(DataType.DECIMAL), SHORT(DataType.INT), LONG(DataType.INT),
			DOUBLE(DataType.DECIMAL), FLOAT(DataType.DECIMAL), OTHER;

			private DataType javaScriptDataType;

			private void setJavaScriptDataType(DataType dataType) {
				this.javaScriptDataType = dataType;
			}

			private DataType() {
				// Without a coarser type given, the constant is its own coarse type, so STRING
				// maps to STRING.
				setJavaScriptDataType(this);
			}

			private DataType(DataType javaScriptDataType) {
				this.javaScriptDataType = javaScriptDataType;
			}

			/**
			 * Example: Types.BIGINT (-5) matches a JDBCType, is converted by valueOf, and returns
			 * LONG.
			 */
			public static DataType getDataType(int type) {
				// A vendor-specific code, which JDBCType.valueOf would reject, maps to OTHER like
				// known codes not listed. TIME and zoned types also become DATE.
				switch (Arrays.stream(JDBCType.values()).anyMatch(t -> t.getVendorTypeNumber() == type) ? JDBCType.valueOf(type) : JDBCType.OTHER) {
					case BIGINT:
						return LONG;
					case BOOLEAN:
						return BOOL;
					case CHAR:
					case VARCHAR:
					case LONGVARCHAR:
						return STRING;
					case DATE:
					case TIME:
					case TIMESTAMP:
					case TIME_WITH_TIMEZONE:
					case TIMESTAMP_WITH_TIMEZONE:
						return DATE;
					case DOUBLE:
						return DOUBLE;
					case FLOAT:
						return FLOAT;
					case INTEGER:
						return INT;
					case NUMERIC:
					case DECIMAL:
						return BIGDECIMAL;
					case SMALLINT:
						return SHORT;
					// Known codes not listed, such as TINYINT, BLOB or ARRAY, and every unknown
					// code reach this branch.
					default:
						return OTHER;
				}

			}

			public DataType getJavaScriptDataType() {
				return javaScriptDataType;
			}

		}
	}
}
