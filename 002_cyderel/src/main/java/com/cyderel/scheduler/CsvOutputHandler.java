package com.cyderel.scheduler;

import com.cyderel.common.lang.DataGrid;
import com.cyderel.common.lang.RowSet.RowIterator;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Writes a grid as UTF-8 CSV: the header line, then one line per row, lines ending in CRLF. A value
 * holding a comma, quote or line break is quoted with its quotes doubled; null is empty. The
 * context is not read.
 */
public class CsvOutputHandler implements OutputHandler {

	@Override
	public byte[] process(DataGrid grid, OutputHandlerContext context) {
		StringBuilder csv = new StringBuilder();
		line(csv, grid.getHeader());
		try {
			RowIterator rows = grid.iterator();
			while (rows.next()) {
				line(csv, rows.row());
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return csv.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void line(StringBuilder csv, Object[] values) {
		for (int i = 0; i < values.length; i++) {
			String value = values[i] == null ? "" : values[i].toString();
			if (value.matches("(?s).*[,\"\r\n].*")) {
				value = "\"" + value.replace("\"", "\"\"") + "\"";
			}
			csv.append(i == 0 ? "" : ",").append(value);
		}
		csv.append("\r\n");
	}
}
