/*
 * Records what one user may reach in one datasource: schemas, tables, per-table column sets and
 * per-table row predicates, all keyed by the inner Table of schema and name. Callers fill it
 * through addTable, addColumns and addRowPredicates, which register the table (and its schema,
 * when non-blank) before merging a non-empty set. Callers then query it through the has*Access,
 * count and getTablesRowPredicates methods. The collections are plain HashSet and HashMap with no
 * locking. Only the invalidated flag is volatile, so it is the one field whose change another
 * thread is sure to see.
 */
package com.cyderel.query.security;

import com.cyderel.common.util.Assertion;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.DateTimeUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.common.util.ToStringBuilder;
import com.cyderel.common.util.ToStringProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;

public final class AccessIndex {

    @ToStringProperty
    private String userId;
    @ToStringProperty
    private String datasourceId;
    @ToStringProperty
    private Set<String> schemas;
    @ToStringProperty
    private Set<Table> tables;
    @ToStringProperty
    private Map<Table, Set<String>> columns;
    /**
     * A table gets an entry here only when addRowPredicates is called with a non-empty set.
     */
    @ToStringProperty
    private Map<Table, Set<String>> rowPredicates;

    /**
     * Volatile so that an invalidate call on one thread is seen by isInvalidated on another;
     * nothing in this class resets it.
     */
    @ToStringProperty
    private volatile boolean invalidated;
    /**
     * Creation time, taken once in the constructor and never updated.
     */
    @ToStringProperty
    private long ctime;

    public AccessIndex(String userId, String datasourceId) {
        Assertion.requireNonBlank(userId, "userId is blank");
        Assertion.requireNonBlank(datasourceId, "datasourceId is blank");
        this.userId = userId;
        this.datasourceId = datasourceId;

        this.schemas = new HashSet<>();
        this.tables = new HashSet<>();
        this.columns = new HashMap<>();
        this.rowPredicates = new HashMap<>();

        invalidated = false;
        ctime = DateTimeUtil.epochMillsNow();
    }

    public boolean isInvalidated() {
        return invalidated;
    }

    public void invalidate() {
        invalidated = true;
    }

    
    /**
     * Schemas only enter through addTable, taken from the table's catalog; returns false for a
     * schema already present.
     */
    private boolean addSchema(String schemaName) {
    	Assertion.requireNonBlank(schemaName, "schema name is blank");
        return schemas.add(schemaName);
    }

    public Set<String> getTablesRowPredicates(TableReference ref) {
        return getTablesRowPredicates(new Table(ref.schema(), ref.name()));
    }

    public Set<String> getTablesRowPredicates(String schema, String name) {
        return getTablesRowPredicates(new AccessIndex.Table(schema, name));
    }

    /**
     * Returns null, not an empty set, for a table with no recorded predicates, because HashMap.get
     * is used with no default.
     */
    public Set<String> getTablesRowPredicates(Table table) {
        return this.rowPredicates.get(table);
    }

    public boolean addTable(String schema, String tableName) {
        return addTable(new AccessIndex.Table(schema, tableName));
    }

    /**
     * The catalog is registered as a schema only when it is non-blank, so a table stored with a
     * null or blank catalog grants no schema access.
     */
    public boolean addTable(Table table) {
        Objects.requireNonNull(table, "table is null");
        if (!StringUtil.isBlank(table.getCatalog())) {
        	addSchema(table.getCatalog());
        }
        return tables.add(table);
    }

    public void addColumns(String schemaName, String tableName, Set<String> columns) {

    	// The table is registered before the empty check, so a call with a null or empty set still
    	// grants table access but no columns.
    	addTable(schemaName, tableName);
        if (!CollectionUtil.isNullOrEmpty(columns)) {

            Table tab = new Table(schemaName, tableName);
            // Map.merge stores the first set passed for a table as-is and later calls addAll into
            // that stored set, so passed sets must be mutable; e.g. {a} then {b} leaves {a, b} in
            // the first set object.
            this.columns.merge(tab, columns, (v1, v2) -> {
                v1.addAll(v2);
                return v1;
            });

        }
    }

    public void addRowPredicates(String schemaName, String tableName, Set<String> rowPredicates) {

    	addTable(schemaName, tableName);
        if (!CollectionUtil.isNullOrEmpty(rowPredicates)) {

            Table tab = new Table(schemaName, tableName);
            // Same merge rule as addColumns: the first predicate set is kept and later ones are
            // added into it.
            this.rowPredicates.merge(tab, rowPredicates, (v1, v2) -> {
                v1.addAll(v2);
                return v1;
            });

        }
    }

    
    /**
     * Exact, case-sensitive lookup among the schemas collected from table catalogs.
     */
    public boolean hasCatalogAccess(String catalog) {
        Objects.requireNonNull(catalog, "catalog is null");
        return this.schemas.contains(catalog);
    }

    /**
     * The argument order is table then catalog, the reverse of addTable, and a match needs the
     * same catalog value the table was stored with.
     */
    public boolean hasTableAccess(String table, String catalog) {
        Objects.requireNonNull(table, "table name is null");
        Table t = new Table(catalog, table);
        return this.tables.contains(t);
    }

    public boolean hasColumnAccess(String column, String tableName, String schema) {

        Objects.requireNonNull(column, "column name is null");
        Objects.requireNonNull(tableName, "table name is null");

        Table table = new Table(schema, tableName);
        // A table registered only through addTable, or given an empty column set, has no entry and
        // so grants no column.
        if (columns.containsKey(table)) {
            return columns.get(table).contains(column);
        }
        return false;
    }

    public int schemaCount() {
        return schemas != null ? schemas.size() : 0;
    }

    public int tableCount(String catalog) {
        // Linear scan over all tables, counting those whose catalog equals the argument.
        int count = 0;
        for (Table t : this.tables) {
            if (StringUtil.safeEquals(catalog, t.getCatalog())) {
                count++;
            }
        }
        return count;
    }

    public int columnCount(String schemaName, String tableName) {
        Table table = new Table(schemaName, tableName);
        return columns.containsKey(table) ? columns.get(table).size() : 0;
    }

    @Override
    public String toString() {
        return ToStringBuilder.build(this);
    }

    public String getUserId() {
        return userId;
    }

    public String getDatasourceId() {
        return datasourceId;
    }

    public long getCtime() {
        return ctime;
    }

    @Getter
    class Table {

        @ToStringProperty
        private String catalog;
        @ToStringProperty
        private String name;

        public Table(String schema, String name) {
            // Only the name is required; the schema may be null or blank.
            Assertion.requireNonBlank(name, "table name is blank");
            this.catalog = schema;
            this.name = name;
        }

        @Override
        public int hashCode() {
            // Hashing on the name alone agrees with equals, since equal tables share a name;
            // same-named tables in different schemas share a bucket but stay distinct through
            // equals.
            return name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof Table)) {
                return false;
            }
            Table table = (Table) obj;
            return StringUtil.safeEquals(table.catalog, catalog)
                    && StringUtil.safeEquals(table.name, name);
        }

        @Override
        public String toString() {
            return ToStringBuilder.build(this);
        }

    }
}
