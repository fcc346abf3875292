package com.cyderel.persistence;

/**
 * An H2 column type. The constant names are written into DDL as they are.
 */
public class H2DataType {

	private final H2Type type;

	public H2DataType(H2Type type) {
		this.type = type;
	}

	public H2Type type() {
		return type;
	}

	@Override
	public String toString() {
		return type.name();
	}

	public enum H2Type {
		VARCHAR("CHARACTER VARYING"),
		BIGINT("BIGINT"),
		JSON("JSON"),
		DECIMAL("NUMERIC"),
		BOOLEAN("BOOLEAN");

		/**
		 * The name H2 reports in the column metadata (TYPE_NAME).
		 */
		private final String reportedName;

		H2Type(String reportedName) {
			this.reportedName = reportedName;
		}

		/**
		 * Matches a constant name or the name H2 reports, ignoring case; anything else gives
		 * VARCHAR.
		 */
		public static H2Type valueOfOrDefault(String name) {
			for (H2Type t : values()) {
				if (t.name().equalsIgnoreCase(name) || t.reportedName.equalsIgnoreCase(name)) {
					return t;
				}
			}
			return VARCHAR;
		}
	}
}
