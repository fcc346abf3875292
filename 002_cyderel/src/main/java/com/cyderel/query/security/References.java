package com.cyderel.query.security;

import com.cyderel.common.util.ToStringBuilder;
import com.cyderel.common.util.ToStringProperty;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Holds an processed query to the level of detail like table references, 
 * column references etc
 * 
 */
public class References {
	
	/**
	 * Tables and columns seen in the query. The getters return both sets live, and
	 * SelectQueryVisitor removes derived entries through them.
	 */
	@ToStringProperty
	private Set<TableReference> tableRefs = new HashSet<>();
	
	@ToStringProperty
	private Set<ColumnReference> columnRefs = new HashSet<>();
	    
	/**
	 * adds a table reference tp the existing references
	 * @param name the table name
	 * @param schema the database schema where the table is
	 */
	public void addTableReference(String name, String schema) {
		addTableReference(name, schema, null);
	}

	/**
	 * adds a table reference to existing referneces
	 * @param name the table name
	 * @param schema the database this table exits
	 * @param alias the symbol used to represent this table
	 */
	public void addTableReference(String name, String schema, String alias) {		
		addTableReference(new TableSymbol(name, schema, alias));		
	}
	
	/**
	 * add a table reference to existing references
	 * @param symbol the TableSymbol
	 */
	public void addTableReference(TableSymbol symbol) {
		// Membership is checked by scanning with equals rather than by hash lookup. For
		// TableSymbol, alias and the derived flag take part in equality.
		if(!contains(symbol)) {
			this.tableRefs.add(symbol);
		}
	}
	
	/**
	 * adds a column reference to the existing references
	 * @param symbol the ColumnSymbol
	 */
	public void addColumnReference(ColumnSymbol symbol) {
		if(!contains(symbol)) {
			this.columnRefs.add(symbol);
		}
	}

	/**
	 * merges the given result to this result
	 * @param ref the References instance to merge with
	 */
	public void merge(References ref) {
		// Unlike the add methods, merging goes through Set.addAll without the equality scan, so
		// duplicates are judged by the sets' own hashing.
		Objects.requireNonNull(ref, "ref is null");
		this.tableRefs.addAll(ref.getTableRefs());
		this.columnRefs.addAll(ref.getColumnRefs());
	}

	boolean contains(TableReference symbol) {
		return this.tableRefs.stream()
				.anyMatch(v -> v.equals(symbol));
	}
	
	boolean contains(ColumnReference symbol) {
		return this.columnRefs.stream()
				.anyMatch(v -> v.equals(symbol));
	}

	boolean contains(String name, String schema) {
		return contains(new TableSymbol(name, schema));
	}
	
	int tableReferenceCount() {
		return this.tableRefs.size();
	}
	
	int columnReferenceCount() {
		return this.columnRefs.size();
	}
	
	@Override
	public String toString() {
		return ToStringBuilder.build(this);
	}



	/**
	 * Returns the live set, not a copy, so changes made through it change this instance.
	 */
	public Set<TableReference> getTableRefs() {
		return tableRefs;
	}



	public Set<ColumnReference> getColumnRefs() {
		return columnRefs;
	}

}
