/*
 * Holds one view's name, parent name and optional column list, with a check for whether a column
 * name is present.
 */
package com.cyderel.datasource.layout;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.StringUtil;

import java.util.List;
import java.util.Objects;

import lombok.Builder;
import lombok.Getter;

@Getter
public class DataView {
    private String name;
    private String parent;
    private List<Column> columns;

    public DataView(String name, String parent) {
        // Begins with no columns until setColumns supplies them.
        this(name, parent, null);

    }

    @Builder
    public DataView(String name, String parent,List<Column> columns) {
        Objects.requireNonNull(name,"table name is null");
        this.name = name;
        this.parent = parent;
        this.columns = columns;
    }


    public boolean contains(String columnName){
        // Answers false whenever the column list is null or empty.
        if(!CollectionUtil.isNullOrEmpty(this.columns)){
            return this.columns.stream().anyMatch(v-> StringUtil.safeEquals(columnName,v.getName()));
        }
        return false;
    }

    /**
     * Package-private setter, so columns can be attached only from within this package.
     */
    void setColumns(List<Column> columnList){
        this.columns=columnList;
    }
}
