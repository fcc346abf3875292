/*
 * Models a schema as a tree: each node may hold child schemas, tables and views, plus a back-link
 * to its parent. Table lookups walk children depth-first before the node's own tables, so a table
 * in a nested schema hides one of the same name higher up. The two-argument variants limit the
 * search to a direct child of the given name.
 */
package com.cyderel.datasource.layout;

import com.cyderel.common.NamedEntity;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * equals and hashCode cover the inherited fields plus all three sets, so changing any of them
 * after adding the schema to a HashSet changes its hash. parent is left out of them and of
 * toString, so a child and the parent that lists it do not call each other without end.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DatabaseSchema extends NamedEntity {

    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private DatabaseSchema parent;
    /**
     * Child schemas; a non-empty set is what makes isNested true and turns on the recursive
     * searches.
     */
    private Set<DatabaseSchema> schemaList;
    private Set<DataTable> dataTables;
    /**
     * Views share the DataTable type; no lookup here searches them, and isEmpty ignores them.
     */
    private Set<DataTable> dataViews;

    public DatabaseSchema(String name) {
        this(name, null);
    }

    public DatabaseSchema(String name, Set<DataTable> dataTables) {
        this(name, null, null, dataTables, null);
    }

    public DatabaseSchema(String name, DatabaseSchema parent, Set<DatabaseSchema> schemaList, Set<DataTable> dataTables, Set<DataTable> dataViews) {
        super(name);
        this.parent = parent;
        this.schemaList = schemaList;
        this.dataTables = dataTables;
        this.dataViews = dataViews;
    }

    /**
     * Looks only at direct children, not at deeper descendants.
     */
    public boolean containsSchema(String schemaName){
        if(!CollectionUtil.isNullOrEmpty(schemaList)) {
            return schemaList.stream().anyMatch(v->StringUtil.safeEquals(v.getName(),schemaName));
        }
        return false;
    }

    public boolean containsTable(String tableName){
        if(!CollectionUtil.isNullOrEmpty(this.schemaList)) {
            // Each child recurses through its own children, so a table anywhere below counts; own
            // tables are checked only when no descendant has the name.
            boolean found=this.schemaList.stream().anyMatch(v->v.containsTable(tableName));
            if(found){
                return true;
            }
        }
        if(!CollectionUtil.isNullOrEmpty(this.dataTables)) {
            return dataTables.stream().anyMatch(v -> StringUtil.safeEquals(v.getName(), tableName));
        }
        return false;
    }

    public boolean containsTable(String tableName,String schemaName){
        if(!CollectionUtil.isNullOrEmpty(this.schemaList)) {
            // The table may lie anywhere below the named child, but the child itself must be a
            // direct child; tables held by this schema directly are never matched here.
            return this.schemaList.stream().anyMatch(v->StringUtil.safeEquals(schemaName,v.getName()) && v.containsTable(tableName) );
        }
        return false;
    }
    public Optional<DatabaseSchema> getChildSchema(String name) {
        Objects.requireNonNull(name, "schema name is null");
        // A schema without children returns empty rather than searching its own name.
        if(this.isNested()){
            return this.schemaList.stream().filter(v-> StringUtil.safeEquals(v.getName(),name)).findAny();
        }
        return Optional.empty();
    }

    /**
     * A blank schemaName searches this schema; otherwise only the direct child of that name. A
     * missing child yields Optional.empty().
     */
    @JsonIgnore
    public Optional<DataTable> getDataTable(String tableName, String schemaName) {
        Optional<DatabaseSchema> schema = Optional.of(this);
        if (!StringUtil.isBlank(schemaName)) {
            schema = this.getChildSchema(schemaName);
        }
        if (schema.isPresent()) {
            return schema.get().getDataTable(tableName);
        }
        return Optional.empty();
    }

    public Optional<DataTable> getDataTable(String tableName) {
        Objects.requireNonNull(tableName, "tableName is null");
        // Depth-first in the iteration order of schemaList: for a HashSet that order is
        // unspecified, so when two children hold the same table name either may win.
        if (this.isNested()) {
            for (DatabaseSchema s : this.schemaList) {
                Optional<DataTable> table = s.getDataTable(tableName);
                if (table.isPresent()) {
                    return table;
                }
            }
        }
        // Reached only if no child schema holds the table.
        if (!CollectionUtil.isNullOrEmpty(this.dataTables)) {
            return this.dataTables.stream().filter(v -> StringUtil.safeEquals(tableName, v.getName())).findAny();
        }
        return Optional.empty();
    }

    @JsonIgnore
    public boolean isNested() {
        return (!CollectionUtil.isNullOrEmpty(this.schemaList));
    }
    @JsonIgnore
    public boolean isEmpty(){
        // Views do not count, so a schema holding only views still reports empty.
        return CollectionUtil.isNullOrEmpty(this.schemaList) && CollectionUtil.isNullOrEmpty(this.dataTables);
    }
}
