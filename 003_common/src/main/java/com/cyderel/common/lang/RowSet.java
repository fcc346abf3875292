/*
 * Read-only tabular data: a column count plus a forward cursor that yields each row as an Object
 * array. The nested Row type pairs headers with values and is written by Jackson as one JSON
 * object through RowSerializer.
 */
package com.cyderel.common.lang;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.sql.SQLException;

public interface RowSet  {

	
	public int columnCount();
	
	
	public RowIterator iterator();
	
	
	
	public static interface RowIterator {
		
		public boolean next()  throws SQLException;
		
		
		public Object[] row() throws SQLException;
	}
	
	
	@JsonSerialize(using=RowSerializer.class)
	public class Row {
	
		private String[] headers;
		private Object[] values;
		
		public Row(String[] headers, Object[] values) {
			this.headers = headers;
			this.values = values;
		}
		
		
		public String[] getHeaders() {
			return this.headers;
		}
		
		public Object[] getValues() {
			return this.values;
		}
		
		
	}
	
	
	
	
	static final class RowSerializer extends JsonSerializer<Row> {
		
		@Override
		public void serialize(Row row, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			gen.writeStartObject();
			for(int i = 0; i < row.getHeaders().length; i++) {
				gen.writeObjectField(row.getHeaders()[i], row.getValues()[i]);
			}
			
			gen.writeEndObject();
		}
	}

	
}
