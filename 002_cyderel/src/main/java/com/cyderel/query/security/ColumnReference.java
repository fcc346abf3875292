package com.cyderel.query.security;

import com.cyderel.common.util.StringUtil;

import java.util.Objects;

/**
 * A column resolved to its name and the table it belongs to. Equality and hashing use both; only
 * objects of the same class are equal.
 */
public class ColumnReference {

	private final String name;
	private final TableReference tableRef;

	public ColumnReference(String name, TableReference tableRef) {
		this.name = name;
		this.tableRef = tableRef;
	}

	public String name() {
		return name;
	}

	public TableReference tableRef() {
		return tableRef;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, tableRef);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj != null && obj.getClass() == getClass()) {
			ColumnReference other = (ColumnReference) obj;
			return StringUtil.safeEquals(name, other.name)
					&& Objects.equals(tableRef, other.tableRef);
		}
		return false;
	}

	@Override
	public String toString() {
		return tableRef + "." + name;
	}
}
