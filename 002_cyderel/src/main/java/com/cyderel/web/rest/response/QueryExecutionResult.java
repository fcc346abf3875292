/*
 * Streams a row set to the client as one JSON object of the form {header, payload: {typeInfo,
 * data: [rows], rowCount}}, writing each row as it is read rather than collecting all rows first.
 * write drives the stream and closes the cursor once reading ends, and writeField picks each
 * cell's JSON type from the column's declared data type.
 */
package com.cyderel.web.rest.response;

import com.cyderel.common.ApplicationException;
import com.cyderel.common.lang.EnrichedRowSet;
import com.cyderel.common.lang.RowSet;
import com.cyderel.common.util.ObjectUtil;
import com.cyderel.web.rest.ApiResponseHeader;
import com.cyderel.web.rest.StreamingApiResponse;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.WebApplicationException;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams the rows of an enriched row set as a JSON response.
 */
public class QueryExecutionResult extends StreamingApiResponse {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryExecutionResult.class);

	private static final String HEADER_KEY = "header";
	private static final String PAYLOAD_KEY = "payload";
	private static final String TYPEINFO_KEY = "typeInfo";
	private static final String ROWCOUNT_KEY = "rowCount";
	private static final String DATA_KEY = "data";

	private EnrichedRowSet cursor;

	public QueryExecutionResult(EnrichedRowSet cursor) {
		this(new ApiResponseHeader(), cursor);
	}

	public QueryExecutionResult(ApiResponseHeader header, EnrichedRowSet cursor) {
		super(header);
		Objects.requireNonNull(cursor, "cursor is null");
		this.cursor = cursor;
	}

	@Override
	public void write(OutputStream os) throws IOException, WebApplicationException {

		ObjectMapper mapper = new ObjectMapper();
		// The generator gets the mapper as its codec, which writeObjectField needs to serialize
		// the header, the type info and OTHER values.
		JsonGenerator gen = mapper.createGenerator(os);

		try {

			gen.writeStartObject();

			gen.writeObjectField(HEADER_KEY, getHeader());

			gen.writeFieldName(PAYLOAD_KEY);
			gen.writeStartObject();
			// write typeInfo
			gen.writeObjectField(TYPEINFO_KEY, cursor.getTypeInfo());

			// write data
			gen.writeFieldName(DATA_KEY);
			gen.writeStartArray();

			int rowCount = 0;

			try {

				RowSet.RowIterator itr = cursor.iterator();

				String[] header = cursor.getHeader();

				while (itr.next()) {
					gen.writeStartObject();
					Object[] row = itr.row();

					for (int i = 0; i < row.length; i++) {
						// Cell i is matched to the i-th type info entry and the i-th header name,
						// so all three must line up in order and length.
						writeField(cursor.getTypeInfo().get(i).getJavaDataType(), header[i], row[i], gen);
					}

					gen.writeEndObject();
					rowCount++;

					// Flushes every 100 rows, for example after rows 100 and 200, so the client
					// receives data while the query is still being read.
					if (rowCount % 100 == 0) {
						gen.flush();
						os.flush();
					}

				}

			} catch (SQLException e) {
				LOGGER.error("Unexpected error occurred while extracting rows from cursor", e);
				throw new ApplicationException("Unexpected error:" + e.getMessage());
			} finally {
				gen.flush();
				os.flush();
				ObjectUtil.closeQuitely(cursor);
			}

			gen.writeEndArray();

			// rowCount follows the data array because the count is known only once iteration ends.
			gen.writeNumberField(ROWCOUNT_KEY, rowCount);

			gen.writeEndObject();

		} catch (Exception e) {
			LOGGER.error("Exception caught while streaming response", e);
			throw new WebApplicationException("Unexpected exception while streaming response");
		} finally {
			gen.flush();
			gen.close();
			os.flush();
		}

	}

	private void writeField(EnrichedRowSet.ColumnType.DataType dataType, String key, Object value, JsonGenerator gen)
			throws IOException {

		if (value == null) {
			gen.writeNullField(key);
			return;
		}
		// Strings are written as strings whatever the column's declared type.
		if (value instanceof String) {
			gen.writeStringField(key, value.toString());
			return;
		}

		// Each cast unboxes one exact wrapper type; SHORT needs a Short, for example, so an
		// Integer value throws ClassCastException.
		switch (dataType) {
		case SHORT -> gen.writeNumberField(key, (short) value);
		case INT -> gen.writeNumberField(key, (int) value);
		case LONG -> gen.writeNumberField(key, (long) value);
		case BIGDECIMAL -> gen.writeNumberField(key, (BigDecimal) value);
		case FLOAT -> gen.writeNumberField(key, (float) value);
		case DOUBLE -> gen.writeNumberField(key, (double) value);
		case BOOL -> gen.writeBooleanField(key, (Boolean) value);
		case DATE -> gen.writeStringField(key, value.toString());
		case OTHER -> gen.writeObjectField(key, value);
		// Any other data type writes nothing, so that key is absent from the row object.
		default -> {
		}
		}

	}

}
