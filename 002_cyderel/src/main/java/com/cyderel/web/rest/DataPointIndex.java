/*
 * Records which schemas, tables and per-table column names one datasource exposes, and answers
 * access checks against them. Adding columns also adds the table, and adding a table with a
 * non-blank catalog also adds that catalog as a schema, so the three collections grow together.
 * Every lookup builds a fresh Table from the given names and relies on Table's equals and hashCode
 * to find a match.
 */
package com.cyderel.web.rest;

import com.cyderel.common.util.Assertion;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.common.util.ToStringBuilder;
import com.cyderel.common.util.ToStringProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class DataPointIndex {

  @ToStringProperty
  private String datasourceId;
  @ToStringProperty
  private Set<String> schemas;
  @ToStringProperty
  private Set<Table> tables;
  @ToStringProperty
  private Map<Table, Set<String>> columns;

  public DataPointIndex(String datasourceId) {
    Assertion.requireNonBlank(datasourceId, "datasourceId is blank");
    this.datasourceId = datasourceId;
    this.schemas = new HashSet<>();
    this.tables = new HashSet<>();
    this.columns = new HashMap<>();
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
    // A table with a null or blank catalog is still indexed, but no schema entry is made for it.
    if(!StringUtil.isBlank(table.getCatalog()))
      addSchema(table.getCatalog());
    // Returns false when a table with the same catalog and name is already present.
    return tables.add(table);
  }

  public void addColumns(String schemaName, String tableName, Set<String> columns) {
    addTable(schemaName, tableName);
    if(!CollectionUtil.isNullOrEmpty(columns)) {
      Table tab = new Table(schemaName, tableName);
      // The first non-empty set given for a table is stored itself; later sets are added into it,
      // so {a} then {b} leaves {a, b}.
      this.columns.merge(tab, columns, (existing, incoming) -> {
        existing.addAll(incoming);
        return existing;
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

  public boolean hasColumnAccess(String column, String tableName, String schema) {
    Objects.requireNonNull(column, "column name is null");
    Objects.requireNonNull(tableName, "table name is null");
    Table table = new Table(schema, tableName);
    // A table that was never given columns has no entry, so every column check on it returns
    // false.
    if (columns.containsKey(table))
      return columns.get(table).contains(column);
    return false;
  }

  @Override
  public String toString() {
    return ToStringBuilder.build(this);
  }

  public String getDatasourceId() {
    return this.datasourceId;
  }

  public Set<Table> getTables() {
    return this.tables;
  }


  public Map<Table, Set<String>> getColumns() {
    return this.columns;
  }

  /**
   * Inner class, so each Table keeps a reference to its enclosing index; the catalog may be null,
   * the name may not be blank.
   */
  public class Table {
    @ToStringProperty
    private String catalog;
    @ToStringProperty
    private String name;

    public Table(String schema, String name) {
      Assertion.requireNonBlank(name, "table name is blank");
      this.catalog = schema;
      this.name = name;
    }

    /**
     * Hashing on the name alone stays consistent with equals; same-named tables in different
     * catalogs share a hash yet remain separate entries.
     */
    public int hashCode() {
      return name.hashCode();
    }

    public boolean equals(Object obj) {
      if(obj != null && obj instanceof Table) {
        Table table = (Table) obj;
        return StringUtil.safeEquals(table.catalog, catalog)
            && StringUtil.safeEquals(table.name, name);
      }
      return false;
    }

    @Override
    public String toString() {
      return ToStringBuilder.build(this);
    }

    public String getCatalog() {
      return this.catalog;
    }

    public String getName() {
      return this.name;
    }
  }

}
