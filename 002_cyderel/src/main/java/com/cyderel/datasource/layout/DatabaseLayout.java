/*
 * Top-level result of layout extraction, holding schemas and, separately, tables that sit outside
 * any schema. Column lookups go either through a named schema or straight to the flat table set,
 * and both return column names as a set, or null when nothing matches. The getters hand out
 * read-only views and return null rather than an empty set.
 */
package com.cyderel.datasource.layout;

import com.cyderel.common.util.Assertion;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class DatabaseLayout {

    private Set<DatabaseSchema> schemas;
    private Set<DataTable> dataTables;

    public DatabaseLayout(Set<DatabaseSchema> schemas){
        this.schemas=schemas;
    }

    public DatabaseLayout(Set<DatabaseSchema> schemas, Set<DataTable> tables){
        this.schemas=schemas;
        this.dataTables=tables;
    }

    /**
     * An empty or null list leaves the matching field null instead of creating an empty set, and
     * duplicates are merged by the HashSet.
     */
    public DatabaseLayout(List<DatabaseSchema> schemas , List<DataTable> tables){

        if(!CollectionUtil.isNullOrEmpty(schemas)) {
            this.schemas = new HashSet<>();
            this.schemas.addAll(schemas);
        }

        if(!CollectionUtil.isNullOrEmpty(tables)){
            this.dataTables= new HashSet<>();
            this.dataTables.addAll(tables);
        }
    }

    @JsonIgnore
    public Set<String> getTableColumns(String tableName,String schemaName){
        Assertion.requireNonBlank(schemaName,"schema name is null");
        Assertion.requireNonBlank(tableName,"table name is null");

        // Checked first because getSchema streams over schemas directly and would fail on a null
        // set.
        if(hasSchemas()) {
            DatabaseSchema schema = getSchema(schemaName);
            if (schema != null) {
                // The one-argument lookup searches this schema's nested children before its own
                // tables.
                Optional<DataTable> table = schema.getDataTable(tableName);
                if(table.isPresent()){
                    return columnNames(table.get());
                }
            }
        }
        // Null means the schema or the table was not found, which differs from an empty set for a
        // table with no column list.
        return null;
    }

    /**
     * The names of the table's columns; empty when it has no column list.
     */
    private static Set<String> columnNames(DataTable table) {
        return table.getColumns() == null ? Collections.emptySet() : table.getColumns().stream().map(v->v.getName()).collect(Collectors.toSet());
    }

    @JsonIgnore
    public Set<String> getTableColumns(String tableName){
        Assertion.requireNonBlank(tableName,"table name is null");

        if(!CollectionUtil.isNullOrEmpty(dataTables)){
            // findAny, so if several tables share the name, which one is picked is not fixed.
            Optional<DataTable> table=this.dataTables.stream().filter(v-> StringUtil.safeEquals(tableName,v.getName())).findAny();
            if(table.isPresent()){
                return columnNames(table.get());
            }
        }
        return null;
    }

    @JsonIgnore()
    public boolean hasSchemas() {
        return !CollectionUtil.isNullOrEmpty(this.schemas);
    }

    public DatabaseSchema getSchema(String schemaName){
         // Null when no schema has this name; expects schemas to be non-null, as hasSchemas
         // checks.
         return this.schemas.stream().filter(v->StringUtil.safeEquals(v.getName(),schemaName)).findFirst().orElse(null);
    }

    public Set<DataTable> getDataTables(){
        return  !CollectionUtil.isNullOrEmpty(this.dataTables)?Collections.unmodifiableSet(this.dataTables):null;
    }

    public Set<DatabaseSchema> getSchemas(){
        return !CollectionUtil.isNullOrEmpty(this.schemas)?Collections.unmodifiableSet(this.schemas):null;
    }
}
