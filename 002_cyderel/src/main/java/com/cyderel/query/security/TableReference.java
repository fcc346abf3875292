package com.cyderel.query.security;

import com.cyderel.common.util.StringUtil;

import java.util.Objects;

/**
 * A table resolved to its name and schema. Equality and hashing use both (the schema may be null);
 * only objects of the same class are equal, so subclasses that add to equality stay symmetric.
 */
public class TableReference {

	private final String name;
	private final String schema;

	public TableReference(String name, String schema) {
		this.name = name;
		this.schema = schema;
	}

	public String name() {
		return name;
	}

	public String schema() {
		return schema;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, schema);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj != null && obj.getClass() == getClass()) {
			TableReference other = (TableReference) obj;
			return StringUtil.safeEquals(name, other.name)
					&& StringUtil.safeEquals(schema, other.schema);
		}
		return false;
	}

	@Override
	public String toString() {
		return schema + "." + name;
	}
}
