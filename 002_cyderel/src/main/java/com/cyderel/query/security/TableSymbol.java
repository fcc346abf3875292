/*
 * Represents a table reference as written in a query, adding an optional alias and a flag for
 * tables produced by a sub query. Two symbols are equal only when the base table reference matches
 * and both the alias and the flag match, so the same table under two aliases counts as two
 * symbols. The builder collects the same four values and passes them to the full constructor.
 */
package com.cyderel.query.security;

import com.cyderel.common.util.StringUtil;

public class TableSymbol extends TableReference implements SQLSymbol {

	/**
	 * Null when the query gives no alias.
	 */
	private String alias;
	private boolean isDerived; // true when the table is produced by a sub query rather than mapped to a schema

	public TableSymbol(String name, String schema) {
		this(name, schema, null, false);
	}
	
	public TableSymbol(String name, String schema, String alias) {
		this(name, schema, alias, false);
	}
	
	public TableSymbol(String name, String schema, String alias, boolean isDerived) {
		super(name, schema);
		this.alias = alias;
		this.isDerived = isDerived;
	}
	@Override
	public SQLSymbolType type() {
		return SQLSymbolType.TABLE;
	}

	@Override
	public String alias() {
		return alias;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj )
			return true;
		if(obj instanceof TableSymbol) {
			TableSymbol other = (TableSymbol)obj;
			// The instanceof check comes first, so from this side a symbol never equals a plain
			// TableReference.
			return super.equals(obj)
					&& StringUtil.safeEquals(alias, other.alias)
					&& isDerived == other.isDerived; 
		}
		return false;
	}

	@Override
	public String toString() {
		// Appends the alias to the base form, which ends in "as null" when there is no alias.
		return super.toString() + " as " + alias;
	}
	
	public static TableSymbolBuilder builder() {
		return new TableSymbolBuilder();
	}
	
	public boolean isDerived() {
		return isDerived;
	}

	/**
	 * Fields start as null and false, so a build with no setter calls gives a non-derived symbol
	 * with no name, schema or alias.
	 */
	public static class TableSymbolBuilder {
        private String name;
        private String schema;
        private String alias;
        private boolean isDerived;

        /**
         * The constructor is package-private, so outside this package builder() is the way to get
         * a builder.
         */
        TableSymbolBuilder() {
        }

        public TableSymbolBuilder name(String name) {
            this.name = name;
            return this;
        }

        public TableSymbolBuilder schema(String schema) {
            this.schema = schema;
            return this;
        }

        public TableSymbolBuilder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public TableSymbolBuilder isDerived(boolean isDerived) {
			this.isDerived = isDerived;
			return this;
		}

		public TableSymbol build() {
			return new TableSymbol(name, schema, alias, isDerived);
		}

        @Override
        public String toString() {
            return "TableSymbol.TableSymbolBuilder(name=" + this.name + ", schema=" + this.schema + ", alias=" + this.alias + ", isDerived=" + this.isDerived + ")";
        }
    }
	
}
