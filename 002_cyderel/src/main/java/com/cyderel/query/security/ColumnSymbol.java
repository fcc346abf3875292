/*
 * A column reference that may carry an alias, whose parent is built as a TableSymbol from table
 * name, schema and an optional table alias. It reports symbol type COLUMN. The name-based
 * constructors and the builder all lead to the constructor taking a TableReference. Equality
 * extends ColumnReference's with the column alias.
 */
package com.cyderel.query.security;

import com.cyderel.common.util.StringUtil;

import java.util.Objects;

public class ColumnSymbol extends ColumnReference implements SQLSymbol {

    private String alias;

    public ColumnSymbol(String columnName, String tableName, String schema ) {
        this(columnName, null, tableName, schema);
    }

    public ColumnSymbol(String columnName, String alias, String tableName, String schema ) {
        this(columnName, alias, new TableSymbol(tableName, schema));
    }
    
    public ColumnSymbol(String columnName, String columnAlias, String tableName, String schema, String tableAlias) {
    	this(columnName, columnAlias, new TableSymbol(tableName, schema, tableAlias));
    }

    public ColumnSymbol(String name, String alias, TableReference parent) {
        // super runs before the null check, so ColumnReference receives the name first.
        super(name, parent);
        Objects.requireNonNull(name, "column name is null");
        this.alias = alias;
    }

    @Override
    public String alias() {
        return alias;
    }

    public TableSymbol tableSymbol() {
        // Every name-based constructor creates a TableSymbol, so the cast holds for them; a parent
        // of another TableReference type passed to the last constructor makes this throw
        // ClassCastException.
        return (TableSymbol) tableRef();
    }

    @Override
    public SQLSymbolType type() {
        return SQLSymbolType.COLUMN;
    }
    
    @Override
    public boolean equals(Object obj) {
    	
    	if(obj == null) {
    		return false;
    	}
    	
    	if(this == obj ) {
    		return true;
    	}
    	
    	if(obj instanceof ColumnSymbol) {
    		ColumnSymbol other = (ColumnSymbol) obj;
    		// super.equals decides the column and table part, so the same column under different
    		// aliases compares unequal.
    		return super.equals(obj) && StringUtil.safeEquals(alias, other.alias);
    	}
    	
    	return false;
    }

	public static ColumnSymbolBuilder builder() {
		return new ColumnSymbolBuilder();
	}

    public static class ColumnSymbolBuilder {
        private String columnName;
        private String columnAlias;
        private String tableName;
        private String schema;
        private String tableAlias;

        ColumnSymbolBuilder() {}

        public ColumnSymbolBuilder columnName(String columnName) {
            this.columnName = columnName;
            return this;
        }

        public ColumnSymbolBuilder columnAlias(String columnAlias) {
            this.columnAlias = columnAlias;
            return this;
        }

        public ColumnSymbolBuilder tableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        public ColumnSymbolBuilder schema(String schema) {
            this.schema = schema;
            return this;
        }

        public ColumnSymbolBuilder tableAlias(String tableAlias) {
            this.tableAlias = tableAlias;
            return this;
        }

        /**
         * Unset fields stay null; a null table alias is passed to TableSymbol as is, and a null
         * column name is rejected during construction.
         */
        public ColumnSymbol build() {
            return new ColumnSymbol(columnName, columnAlias, tableName, schema, tableAlias);
        }

        @Override
        public String toString() {
            return "ColumnSymbol.ColumnSymbolBuilder(columnName=" + columnName + ", columnAlias=" + columnAlias
                    + ", tableName=" + tableName + ", schema=" + schema + ", tableAlias=" + tableAlias + ")";
        }
    }
}
