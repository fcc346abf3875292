package com.cyderel.persistence;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * A table: its name and its columns in order.
 */
@Data
@Builder
public class RelationDefinition {

	private String name;

	private List<Field> fields;

	/**
	 * A column. nullable, primaryKey and unique default to false in the builder.
	 */
	@Data
	@Builder
	public static class Field {

		private String name;

		private PersistenceModel.DataType dataType;

		private boolean nullable;

		private boolean primaryKey;

		private boolean unique;
	}
}
