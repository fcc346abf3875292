/*
 * Records, for one user and datasource, which schemas, tables and columns carry a redaction rule,
 * and answers lookups for a single column. It is filled through addColumns or addTable, which also
 * register the table's schema. It is read through hasColumnRedaction and the access and count
 * methods. Tables are keyed by the inner Table class, which compares schema and name. The volatile
 * invalidated flag can be set by one thread and read by others, while the collections themselves
 * are a plain HashSet and HashMap without locking.
 */
package com.cyderel.query.security;

import com.cyderel.common.util.Assertion;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.DateTimeUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.common.util.ToStringBuilder;
import com.cyderel.common.util.ToStringProperty;
import com.cyderel.entity.policy.FixedRedactionPolicy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

public final class RedactionIndex {

    @ToStringProperty
    private String userId;

    @ToStringProperty
    private String datasourceId;

    @ToStringProperty
    private Set<String> schemas;

    @ToStringProperty
    private Set<Table> tables;

    @ToStringProperty
    private Map<Table, Set<RedactingColumnInfo>> columns;

    /**
     * Only ever set to true here; any reaction to it is up to the callers of isInvalidated.
     */
    @ToStringProperty
    private volatile boolean invalidated;

    /**
     * Creation time in epoch milliseconds, fixed in the constructor.
     */
    @ToStringProperty
    private long ctime;

    public RedactionIndex(String userId, String datasourceId) {
        Assertion.requireNonBlank(userId, "userId is blank");
        Assertion.requireNonBlank(datasourceId, "datasourceId is blank");
        this.userId = userId;
        this.datasourceId = datasourceId;
        this.schemas = new HashSet<>();
        this.tables = new HashSet<>();
        this.columns = new HashMap<>();
        this.invalidated = false;
        this.ctime = DateTimeUtil.epochMillsNow();
    }

    public boolean isInvalidated() {
        return invalidated;
    }

    public void invalidate() {
        this.invalidated = true;
    }

    private boolean addSchema(String schemaName) {
        Assertion.requireNonBlank(schemaName, "schema name is blank");
        return schemas.add(schemaName);
    }

    public boolean addTable(String schema, String tableName) {
        return addTable(new Table(schema, tableName));
    }

    public boolean addTable(Table table) {
        Objects.requireNonNull(table, "table is null");

        // A null or blank catalog adds no schema, so such tables are recorded but leave schemas
        // unchanged.
        if (!StringUtil.isBlank(table.getCatalog())) {
            addSchema(table.getCatalog());
        }

        return tables.add(table);
    }

    public void addColumns(String schemaName, String tableName, Set<RedactingColumnInfo> columns) {
        // The table is registered even when columns is empty, so hasTableAccess can be true for a
        // table with no redacted columns.
        addTable(schemaName, tableName);
        if (!CollectionUtil.isNullOrEmpty(columns)) {
            Table tab = new Table(schemaName, tableName);
            // The first set passed for a table is stored as it is, and later sets are added into
            // it, so that caller's set changes too. RedactingColumnInfo has no equals, so the same
            // column name given in two calls appears twice, and hasColumnRedaction returns
            // whichever entry the stream meets first.
            this.columns.merge(tab, columns, (v1, v2) -> {
                v1.addAll(v2);
                return v1;
            });
        }
    }

    public boolean hasCatalogAccess(String catalog) {
        Objects.requireNonNull(catalog, "catalog is null");
        return schemas.contains(catalog);
    }

    public boolean hasTableAccess(String table, String catalog) {
        Objects.requireNonNull(table, "table name is null");
        return tables.contains(new Table(catalog, table));
    }

    /**
     * Table and schema must match a stored key through Table.equals, while the column name is
     * compared ignoring case; returns null when no rule is found.
     */
    public RedactingColumnInfo hasColumnRedaction(String column, String tableName, String schema) {
        Objects.requireNonNull(column, "column name is null");
        Objects.requireNonNull(tableName, "table name is null");
        Table table = new Table(schema, tableName);
        if (columns.containsKey(table)) {
            Optional<RedactingColumnInfo> columnInfo = columns.get(table).stream()
                    .filter(col -> col.getColumn().equalsIgnoreCase(column)).findFirst();
            return columnInfo.isPresent() ? columnInfo.get() : null;
        }

        return null;
    }

    public int schemaCount() {
        return schemas != null ? schemas.size() : 0;
    }

    /**
     * Scans every table on each call and counts those whose catalog matches through
     * StringUtil.safeEquals.
     */
    public int tableCount(String catalog) {
        int count = 0;
        for (Table t : tables) {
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

    class Table {

        @ToStringProperty
        private String catalog;


        @ToStringProperty
        private String name;

        public Table(String schema, final String name) {
            Assertion.requireNonBlank(name, "table name is blank");
            this.catalog = schema;
            this.name = name;
        }

        @Override
        public int hashCode() {
            // Hashing only the name agrees with equals, which also requires the names to match;
            // tables of the same name in different schemas share a bucket.
            return this.name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != null && obj instanceof Table) {
                Table table = (Table) obj;
                return StringUtil.safeEquals(table.catalog, this.catalog)
                        && StringUtil.safeEquals(table.name, this.name);
            }
            return false;
        }

        @Override
        public String toString() {
            return ToStringBuilder.build(this);
        }

        public String getCatalog() {
            return catalog;
        }

        public String getName() {
            return name;
        }


    }

    /**
     * length holds the number of characters left unmasked, which ColumnValueRedactor subtracts
     * from the value's length; FULL masking does not read it.
     */
    @AllArgsConstructor
    @Builder
    @Getter
    public static class RedactingColumnInfo {
        private String column;
        private FixedRedactionPolicy.RedactionType type;
        private int length;
    }
}
