/*
 * Holds the table symbols visible at one level of a SQL query and resolves table names, aliases
 * and column names against them. Symbols are added through addTableSymbol, and lookups search only
 * this scope's own set; unqualified column names are checked against the database layout. A scope
 * built from a parent takes the parent's layout and default schema. After setDerivedTable, a
 * column that matches no symbol resolves to a placeholder derived-table reference instead of null.
 */
package com.cyderel.query.security;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.datasource.layout.DataTable;
import com.cyderel.datasource.layout.DatabaseLayout;
import com.cyderel.datasource.layout.DatabaseSchema;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatingScope implements SQLScope {

    private static final Logger LOGGER = LoggerFactory.getLogger(DelegatingScope.class);

    private SQLScope parent;

    /**
     * A set supplied to the constructor is kept without copying, so additions are visible to
     * anyone holding the same set. When the constructor creates the set it is a HashSet, so
     * iteration order, and therefore which of several matches wins, is not fixed.
     */
    protected Set<TableSymbol> tableSymbols;

    private DatabaseLayout layout;

    private String defaultSchema;

    /**
     * Set by setDerivedTable; no code here clears it again.
     */
    private boolean hasDerivedTables;

    public DelegatingScope(DatabaseLayout layout) {
        this(layout, null);
    }

    public DelegatingScope(DatabaseLayout layout, String defSchema) {
        this(null, null, layout, defSchema);
    }

    public DelegatingScope(SQLScope parent) {
        // parent.getLayout() is called here, so a null parent throws NullPointerException instead
        // of making a root scope.
        this(parent, null, parent.getLayout(), parent.getDefaultSchema());
    }

    public DelegatingScope(SQLScope parent, Set<TableSymbol> symbolTable, DatabaseLayout layout, String defSchema) {
        this.parent = parent;
        this.tableSymbols = symbolTable == null ? new HashSet<>() : symbolTable;
        // When a parent exists, its default schema and layout override the defSchema and layout
        // arguments, so a child always matches its parent.
        this.defaultSchema = parent != null ? parent.getDefaultSchema() : defSchema;
        this.layout = parent != null ? parent.getLayout() : layout;
    }

    @Override
    public SQLScope getParent() {
        return parent;
    }

    @Override
    public TableReference resolveTableName(String name) {
        Objects.requireNonNull(name, "table name is null");

        // Try to resolve the table name in the current scope
        for (TableSymbol ts : this.tableSymbols) {
            // Matches the real table name, not the alias; the returned reference carries the
            // symbol's schema, which may be null.
            if (StringUtil.safeEquals(ts.name(), name)) {
                return new TableReference(ts.name(), ts.schema());
            }
        }

        // Not found
        return null;
    }

    @Override
    public TableReference resolveTableAlias(String alias) {
        Objects.requireNonNull(alias, "table alias is null");

        // Try to resolve the alias in the current scope
        for (TableSymbol ts : this.tableSymbols) {
            if (StringUtil.safeEquals(ts.alias(), alias)) {
                return new TableReference(ts.name(), ts.schema());
            }
        }

        // Not found
        return null;
    }

    @Override
    public ColumnReference resolveColumnName(String name, String qualifier) {
        Objects.requireNonNull(name, "column name is null");

        if (StringUtil.isBlank(qualifier)) {
            return resolveColumnName(name);
        } else {
            // The qualifier is tried first as an alias and then as a table name, so an alias equal
            // to another table's name resolves to the aliased table.
            TableReference tableRef = resolveTableAlias(qualifier);
            if (tableRef == null) {
                //try to resolve name if qualifier was not alias
                LOGGER.trace("Could not resolve table alias {} for column {}. Resolving for name now...",
                        qualifier, name);
                tableRef = resolveTableName(qualifier);
            }
            if (tableRef != null) {
                // On this path the column is not checked against the layout; a resolvable
                // qualifier is enough.
                return new ColumnReference(name, tableRef);
            } else {
                LOGGER.trace("Could not resolve table alias/name {} for column {}", qualifier, name);
            }

            return null;
        }
    }

    @Override
    public ColumnReference resolveColumnName(String name) {
        Objects.requireNonNull(name, "column name is null");

        // Returns the first symbol whose table holds the column, so for a column present in two
        // joined tables the pick depends on set order.
        for (TableSymbol ts : tableSymbols) {
            if (StringUtil.isBlank(ts.schema())) {
                if (StringUtil.isBlank(this.defaultSchema)) {
                    // With neither a symbol schema nor a default schema, the table's columns are
                    // looked up by table name alone.
                    Set<String> cols = this.layout.getTableColumns(ts.name());

                    if (!CollectionUtil.isNullOrEmpty(cols) &&
                            cols.contains(name)) {
                        return new ColumnReference(name, new TableReference(ts.name(), null));
                    }
                } else {
                    DatabaseSchema schema = this.layout.getSchema(this.defaultSchema);
                    // A default schema missing from the layout is handled like a missing table, so
                    // the symbol is skipped.
                    Optional<DataTable> dto = schema != null ? schema.getDataTable(ts.name()) : Optional.empty();
                    // The table must hold the column, or a join would give it to the first table.
                    if (dto.isPresent() && dto.get().contains(name)) {
                        return new ColumnReference(name, new TableReference(ts.name(), this.defaultSchema));
                    } else {
                        LOGGER.debug("Symbol {} can not be confirmed in layout", ts);
                    }
                }
            } else {
                DatabaseSchema schema = this.layout.getSchema(ts.schema());
                if (schema != null) {
                    Optional<DataTable> dto = schema.getDataTable(ts.name());
                    if (dto.isPresent() && dto.get().contains(name)) {
                        return new ColumnReference(name, new TableReference(ts.name(), ts.schema()));
                    } else {
                        LOGGER.debug("Symbol {} can not be confirmed in layout", ts);
                    }
                } else {
                    LOGGER.debug("Layout missing schema for TableSymbol {}", ts);
                }
            }
        }
        // Reached only when no symbol holds the column; the fixed DERIVED reference lets such
        // columns resolve instead of returning null.
        if (hasDerivedTables) {
            return new ColumnReference(name, new TableReference("DERIVED", "$DRVD"));
        } else {
            return null;
        }
    }

    @Override
    public void addTableSymbol(TableSymbol symbol) {
        this.tableSymbols.add(symbol);
    }

    @Override
    public void setDerivedTable() {
        this.hasDerivedTables = true;
    }

    public Set<TableSymbol> getTableSymbols() {
        return tableSymbols;
    }

    @Override
    public DatabaseLayout getLayout() {
        return layout;
    }

    @Override
    public String getDefaultSchema() {
        return defaultSchema;
    }
}
